/*
 * Checks the recorder plug-in's script-facing calls under Robolectric. The fake microphone returns
 * the same 1000 bytes on every read. Frames collect in a list through the callback, but only when
 * the main looper is idled. Tests read the plug-in's module-level audioRecord and recordingThread
 * directly. tearDown stops recording, removes the callback and clears the Activity, so each test
 * starts from a stopped recorder with no callback and no Activity.
 */
package uts.sdk.modules.xtAudioRecorder

import android.Manifest
import android.app.Activity
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Looper
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromiseRejection
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class IndexTest {
	// Each read of the microphone gives these bytes.
	private val sourceBytes = ByteArray(1000) { it.toByte() }

	/**
	 * Filled only on the main looper's thread, when runMainLooper idles it.
	 */
	private val frames = mutableListOf<AudioFrameData>()

	private val callback = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? = frames.add(args[0] as AudioFrameData)
	}

	/**
	 * Each read copies all 1000 bytes and returns 1000, whatever size is asked, so every frame
	 * carries exactly sourceBytes. The 10 ms sleep paces the recording loop.
	 */
	init {
		ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
			override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
				sourceBytes.copyInto(audioData, offsetInBytes)
				Thread.sleep(10)
				return sourceBytes.size
			}
		})
	}

	@After
	fun tearDown() {
		// Awaited without a catch, so tearDown depends on stop resolving even when nothing was
		// started, as in the permission test. A rejection would fail the test here.
		await { stopByJs() }
		offFrameByJs()
		UTSAndroid.activity = null
	}

	/**
	 * A rejected promise surfaces from await as its exception, usually a UTSPromiseRejection.
	 */
	private fun <T> await(call: suspend () -> Deferred<T>): T = runBlocking { call().await() }

	/**
	 * Returns the rejection's reason object, so callers can cast it to CommonResult.
	 */
	private fun rejection(call: suspend () -> Deferred<*>): Any? =
		assertThrows(UTSPromiseRejection::class.java) { await(call) }.reason

	private fun options(sampleRate: Number, channels: Number) =
		RecorderOptionsJSONObject().apply { this.sampleRate = sampleRate; this.channels = channels }

	/** Lets the main looper run until the recording thread's frames have arrived, or a second passes. */
	private fun runMainLooper(until: () -> Boolean = { false }) {
		// 50 rounds of a 20 ms sleep bound the wait at about one second. Idling before the check
		// lets frames that are already posted count without sleeping. With no condition, the full
		// second runs; that is how the test shows nothing arrives after offFrame.
		repeat(50) {
			shadowOf(Looper.getMainLooper()).idle()
			if (until()) return
			Thread.sleep(20)
		}
	}

	@Test
	fun initDefaultsToMono16000AndTakesStereoOptions() {
		val result = await { initByJs(null) }
		assertEquals(0, result.code)
		assertEquals(16000, result.sampleRate)
		// With no options, the buffer size is the platform minimum for 16000 Hz mono 16-bit PCM.
		assertEquals(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), result.bufferSize)

		// The stereo 48000 Hz options are checked on the AudioRecord that start creates, not on
		// init's result.
		await { initRecorderByJs(options(48000, 2)) }
		await { startByJs(null) }
		assertEquals(2, audioRecord!!.channelCount)
		assertEquals(48000, audioRecord!!.sampleRate)
		assertEquals(48000, getStatusByJs().sampleRate)
	}

	@Test
	fun refusedRateFallsBackInInitAndFailsStart() {
		// An unusable rate of 2 Hz still lets init resolve, with a buffer size of 4 instead of an
		// error. Only start rejects.
		assertEquals(4, await { initByJs(options(2, 1)) }.bufferSize)

		val refused = rejection { startByJs(null) } as CommonResult
		assertEquals(-1, refused.code)
		// The message doubles as the assertion text, so a failure shows what start actually said.
		assertTrue(refused.message, refused.message.startsWith("启动录音失败"))
		assertFalse(getStatusByJs().isRecording)
	}

	@Test
	fun requestPermissionAnswersFromThePermissionState() {
		// With no Activity set, the NullPointerException thrown in the executor is caught by
		// UTSPromise. Because it is a Throwable, it fails the Deferred as itself and await
		// rethrows it unwrapped.
		assertThrows(NullPointerException::class.java) { await<PermissionResult> { requestPermissionByJs() } }

		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.activity = activity
		// RECORD_AUDIO is not yet granted, so requestSystemPermission takes the fail path.
		val denied = await { requestPermissionByJs() }
		assertEquals(-1, denied.code)
		assertFalse(denied.granted)
		assertEquals("权限被拒绝", denied.message)

		shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
		val granted = await { requestPermissionByJs() }
		assertEquals(0, granted.code)
		assertTrue(granted.granted)
	}

	@Test
	fun framesReachTheCallbackUntilOffFrame() {
		await { initByJs(null) }
		onFrameByJs(callback)
		assertEquals(0, await { startByJs(null) }.code)
		// Waits only until the first frame arrives, at most about a second.
		runMainLooper { frames.isNotEmpty() }

		val frame = frames.first()
		// The frame's data is NO_WRAP Base64 of the raw bytes: 1000 bytes give 334 four-character
		// groups, 1336 characters. size counts the decoded bytes.
		assertArrayEquals(sourceBytes, Base64.decode(frame.data, Base64.NO_WRAP))
		assertEquals(sourceBytes.size, frame.size)
		assertEquals(16000, frame.sampleRate)
		assertTrue(getStatusByJs().isRecording)
		// A second start while recording is rejected rather than restarting.
		assertEquals("录音已在进行中", (rejection { startByJs(null) } as CommonResult).message)

		// The list is cleared before the looper runs again, so any frame delivered after offFrame
		// would show up in it.
		offFrameByJs()
		frames.clear()
		runMainLooper()
		assertEquals(emptyList<AudioFrameData>(), frames)
	}

	@Test
	fun stopEndsRecordingAndAllowsAnotherStart() {
		await { initByJs(null) }
		await { startByJs(null) }
		// Kept before stop, so the thread can still be checked for being alive after stop returns.
		val thread = recordingThread!!
		assertEquals(0, await { stopByJs() }.code)
		// stop waits for the read in progress, so no thread reads a released recorder.
		assertFalse(thread.isAlive)
		assertFalse(getStatusByJs().isRecording)

		// A start after stop must succeed and record again.
		assertEquals(0, await { startByJs(null) }.code)
		assertTrue(getStatusByJs().isRecording)
	}
}
