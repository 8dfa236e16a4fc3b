/*
 * Runs the recorder plug-in's script-facing calls once, in order, under Robolectric and prints
 * what each returns: permission before and after the grant, init, start, status, a second start,
 * offFrame and stop. A fake microphone feeds a 16-bit sine tone. Frames reach the callback only
 * when the main looper is idled, so the test sleeps and idles it in turns while recording. A
 * rejected step prints its reason and the run goes on.
 */
package example

import android.Manifest
import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromiseRejection
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uts.sdk.modules.xtAudioRecorder.*
import kotlin.math.PI
import kotlin.math.sin

/**
 * Plays the app framework's part under Robolectric: it builds the page's Activity, gives the
 * microphone a 440 Hz tone and calls the plug-in's ...ByJs functions as the script bridge would.
 * Run it with `mvn -q test -Dtest=RecorderExample`.
 */
@RunWith(RobolectricTestRunner::class)
class RecorderExample {
	/**
	 * Blocks the test thread until the Deferred settles. A UTSPromiseRejection is printed with its
	 * reason and becomes null, so later steps still run. Any other exception propagates and ends
	 * the test.
	 */
	private fun <T> call(name: String, job: suspend () -> Deferred<T>): T? = runBlocking {
		try {
			job().await()
		} catch (e: UTSPromiseRejection) {
			println("$name rejected: " + describe(e.reason))
			null
		}
	}

	/**
	 * Any type not listed here, and null, falls to toString.
	 */
	private fun describe(result: Any?): String = when (result) {
		is PermissionResult -> "code=${result.code} granted=${result.granted} message=${result.message}"
		is InitResult -> "code=${result.code} message=${result.message} sampleRate=${result.sampleRate} bufferSize=${result.bufferSize}"
		is CommonResult -> "code=${result.code} message=${result.message}"
		is RecorderStatus -> "isRecording=${result.isRecording} sampleRate=${result.sampleRate}"
		else -> result.toString()
	}

	@Test
	fun run() {
		// The plug-in's permission request works against this Activity, so it must be set before
		// the first call.
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity

		var sample = 0
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
			override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
				for (i in 0 until sizeInBytes / 2) {
					// Each 16-bit sample is a 440 Hz sine at 16000 Hz with amplitude 8000, so it
					// stays well inside the Short range. For sample 4: sin(2π·440·4/16000) ≈
					// 0.637, times 8000 gives about 5099.
					val value = (sin(2 * PI * 440 * sample++ / 16000) * 8000).toInt()
					// Little-endian order: the low byte comes first and the high byte second. For
					// 5099 (0x13EB) that is 0xEB, then 0x13.
					audioData[offsetInBytes + 2 * i] = value.toByte()
					audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
				}
				Thread.sleep(100) // 1600 samples take 100 ms at 16000 Hz
				// Reports the whole request as filled, so every read gives a full buffer of tone.
				return sizeInBytes
			}
		})

		// The first request comes before the grant, so it reports denial.
		println("requestPermission (not yet granted): " + describe(call("requestPermission") { requestPermissionByJs() }))
		shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
		println("requestPermission (after the user's tap): " + describe(call("requestPermission") { requestPermissionByJs() }))

		val options = RecorderOptionsJSONObject().apply { sampleRate = 16000; channels = 1 }
		println("init: " + describe(call("init") { initByJs(options) }))

		var frames = 0
		// Counts every frame but prints only the first three.
		onFrameByJs(object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? {
				val frame = args[0] as AudioFrameData
				if (++frames <= 3) {
					println("frame $frames: size=${frame.size} sampleRate=${frame.sampleRate} data=${frame.data.take(24)}...")
				}
				return null
			}
		})
		println("start: " + describe(call("start") { startByJs(null) }))
		// Ten rounds of a 100 ms sleep and an idle give about one second of recording. The idle
		// delivers the frames the recording thread posted to the main looper.
		repeat(10) {
			Thread.sleep(100)
			shadowOf(Looper.getMainLooper()).idle()
		}
		println("getStatus: " + describe(getStatusByJs()))
		// This start comes while recording is in progress, so it is rejected. call prints the
		// rejection and returns null.
		call("second start") { startByJs(null) }
		// After offFrame no more frames are counted, so the final count covers only the frames
		// delivered while the callback was set.
		println("offFrame: " + describe(offFrameByJs()))
		println("stop: " + describe(call("stop") { stopByJs() }))
		println("getStatus: " + describe(getStatusByJs()))
		println("frames received: $frames")
	}
}
