// Stand-in for the app framework's runtime (io.dcloud.uts): its Android side, the current Activity,
// permission requests, the main-thread dispatcher and the script console.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log

object UTSAndroid {
	/** The page's Activity; the framework's side sets it. */
	var activity: Activity? = null

	fun getUniActivity(): Activity? = activity

	/** Answers from the Activity's permission state; showing the system dialog is the host's part. */
	fun requestSystemPermission(
		context: Activity,
		permissions: List<String>,
		success: (allRight: Boolean, granted: List<String>) -> Unit,
		fail: (doNotAskAgain: Boolean, granted: List<String>) -> Unit
	) {
		val granted = permissions.filter { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
		if (granted.size == permissions.size) success(true, granted) else fail(false, granted)
	}

	/** Only the main thread's dispatcher is asked for. */
	fun getDispatcher(name: String): Dispatcher = Dispatcher(Handler(Looper.getMainLooper()))

	class Dispatcher(private val handler: Handler) {
		fun async(task: (Any?) -> Unit) {
			handler.post { task(null) }
		}
	}
}

object console {
	fun error(vararg messages: Any?) {
		Log.e("console", messages.joinToString(" "))
	}
}
