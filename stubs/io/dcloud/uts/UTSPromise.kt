// Stand-in for the app framework's runtime (io.dcloud.uts): a promise whose executor runs at once,
// and its hand-over to the script bridge as a coroutine Deferred.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** Fails a Deferred whose promise was rejected with a reason that is not itself a Throwable. */
class UTSPromiseRejection(val reason: Any?) : RuntimeException(reason.toString())

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		val reject: (Any?) -> Unit = { deferred.completeExceptionally(it as? Throwable ?: UTSPromiseRejection(it)) }
		try {
			executor({ deferred.complete(it) }, reject)
		} catch (e: Exception) {
			reject(e)
		}
	}
}

@Suppress("UNCHECKED_CAST")
fun <T> UTSPromise<*>.toDeferred(): Deferred<T> = deferred as Deferred<T>
