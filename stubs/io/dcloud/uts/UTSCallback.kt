// Stand-in for the app framework's runtime (io.dcloud.uts): a script function handed to the plug-in.
// Whoever plays the framework (the example, the tests) implements invoke.
package io.dcloud.uts

abstract class UTSCallback {
	/** The Kotlin function that the plug-in wraps around this callback, kept so that it is reused. */
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}
