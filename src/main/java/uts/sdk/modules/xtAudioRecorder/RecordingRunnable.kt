/*
 * Runs on the thread that start launches. It reads PCM chunks from the shared audioRecord while
 * isRecording is true. Each chunk is Base64-encoded and posted to the main thread for the current
 * frame callback.
 */
package uts.sdk.modules.xtAudioRecorder

import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

/**
 * 录音线程执行逻辑
 */
open class RecordingRunnable : Runnable {
	override fun run() {
		// At 16000 Hz, mono, 16-bit, 3200 bytes is 100 ms of audio (32000 bytes per second).
		val buffer = ByteArray(3200); // 读取缓冲区
		while (isRecording && audioRecord != null) {
			try {
				// 读取录音数据
				val read = audioRecord!!.read(buffer, 0, buffer.size);
				// Negative error codes and empty reads are skipped, and no encoding happens when
				// there is no callback.
				if (read > 0 && frameCallback !== null) {
					// 转换为Base64
					val audioData = buffer.copyOf(read);
					val base64Data = Base64.encodeToString(audioData, Base64.NO_WRAP);
					// 主线程回调数据
					UTSAndroid.getDispatcher("main").async(fun(_) {
						// Checked again on the main thread, because offFrame may have cleared the
						// slot after the post.
						if (frameCallback != null) {
							frameCallback!!(AudioFrameData(
								data = base64Data,
								size = read,
								sampleRate = currentSampleRate
							));
						}
					})
				}
			} catch (e: Exception) {
				// Errors are only logged, and the loop goes on while the flag stays set.
				console.error("录音读取错误: " + e.message);
			}
		}
	}
};
