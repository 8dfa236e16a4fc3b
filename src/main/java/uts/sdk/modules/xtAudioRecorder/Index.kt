/*
 * Captures microphone PCM on a background thread and delivers it to a registered callback as
 * Base64 frames, with promise-based control functions and JS-facing wrappers. init stores the
 * sample rate, channel count and buffer size in module-level variables. start builds the
 * AudioRecord from those stored values and launches a RecordingRunnable thread, which reads until
 * the isRecording flag clears. stop clears that flag, joins the thread and only then releases the
 * recorder. Before any init, start uses 16000, 1 and 0.
 */
package uts.sdk.modules.xtAudioRecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

// 当前录音参数
var currentSampleRate: Int = 16000;
/**
 * Only the value 2 selects stereo in init and start; every other value records mono.
 */
var currentChannels: Int = 1;
/**
 * Byte size passed to the AudioRecord constructor in start; set only by init.
 */
var bufferSize: Int = 0;
// 录音状态
@Volatile
var isRecording: Boolean = false;
// 录音线程
var recordingThread: Thread? = null;
// 音频录制器
@Volatile
var audioRecord: AudioRecord? = null;
// 帧回调函数
var frameCallback: ((frameData: AudioFrameData) -> Unit)? = null;
/**
 * 初始化录音器
 * @param {RecorderOptions} options - 录音参数
 * @returns {Promise<InitResult>} 初始化结果
 */
fun initRecorder(options: RecorderOptions?): UTSPromise<InitResult> {
	return init(options);
};
fun init(options: RecorderOptions?): UTSPromise<InitResult> {
	// The executor runs all of its steps at once, so the promise is settled before init returns.
	return UTSPromise<InitResult>(fun(resolve, reject) {
		try {
			// 设置音频参数
			currentSampleRate = (options?.sampleRate ?: 16000).toInt();
			// Options hold Number values, and toInt drops any fraction: 44100.0 becomes 44100, and
			// 1.9 channels becomes 1, which means mono.
			currentChannels = (options?.channels ?: 1).toInt();

			// 计算音频数据缓冲区大小
			val channelConfig = if (currentChannels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
			// Asks for the platform minimum for 16-bit PCM at the chosen rate and layout.
			bufferSize = AudioRecord.getMinBufferSize(
				currentSampleRate,
				channelConfig,
				AudioFormat.ENCODING_PCM_16BIT
			)
			if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
				// This is one second of 16-bit mono samples, for example 16000 * 2 = 32000 bytes;
				// stereo is not doubled here.
				bufferSize = currentSampleRate * 2; // 估算大小
			}
			resolve(InitResult(
				code = 0,
				message = "初始化成功",
				sampleRate = currentSampleRate,
				bufferSize = bufferSize
			))
		} catch (e: Exception) {
			// The message only carries the exception text, and the size fields stay null.
			reject(InitResult(code = -1, message = "初始化失败: " + e.message, sampleRate = null, bufferSize = null));
		}
	})
};
/**
 * 申请录音权限
 * @returns {Promise<PermissionResult>} 权限结果
 */
fun requestPermission(): UTSPromise<PermissionResult> {
	return UTSPromise<PermissionResult>(fun(resolve, reject) {
		// Needs a current activity; the !! throws when there is none.
		val activity = UTSAndroid.getUniActivity()!!;
		// Both outcomes resolve and never reject, so callers must check granted or code rather
		// than catch.
		UTSAndroid.requestSystemPermission(activity, _uA("android.permission.RECORD_AUDIO"), fun(allRight, _) {
			if (allRight) {
				resolve(PermissionResult(code = 0, granted = true, message = "已授权"))
			} else {
				resolve(PermissionResult(code = -1, granted = false, message = "权限被拒绝"))
			}
		}, fun(_, _) {
			resolve(PermissionResult(code = -1, granted = false, message = "权限被拒绝"))
		})
	})
};
/**
 * 开始录音
 * @returns {Promise<CommonResult>} 操作结果
 */
fun start(options: RecorderOptions?): UTSPromise<CommonResult> {
	return UTSPromise<CommonResult>(fun(resolve, reject) {
		// Stops a second start from opening another recorder while one is active.
		if (isRecording) {
			reject(CommonResult(code = -1, message = "录音已在进行中"))
			return
		}
		try {
			// 配置录音参数
			val channelConfig = if (currentChannels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO;
			val audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			// Built from the values stored by the last init.
			audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, currentSampleRate, channelConfig, audioFormat, bufferSize);
			// The constructor can return an unusable instance without throwing, so its state is
			// checked and the native resources are freed before the instance is dropped.
			if (audioRecord!!.getState() != AudioRecord.STATE_INITIALIZED) {
				audioRecord!!.release();
				audioRecord = null;
				reject(CommonResult(code = -1, message = "AudioRecord初始化失败"))
				return
			}
			// Set before the thread starts, because the read loop exits at once when this flag is
			// false.
			isRecording = true;

			// 开始录音
			audioRecord!!.startRecording();

			// 开启录音线程
			recordingThread = Thread(RecordingRunnable());
			recordingThread!!.start();
			resolve(CommonResult(code = 0, message = "录音开始"))
		} catch (e: Exception) {
			// Resetting here keeps the guard above from blocking a later start after a failure.
			isRecording = false;
			audioRecord?.release();
			audioRecord = null;
			reject(CommonResult(code = -1, message = "启动录音失败: " + e.message));
		}
	})
};
/**
 * 停止录音
 * @returns {Promise<CommonResult>} 操作结果
 */
fun stop(): UTSPromise<CommonResult> {
	return UTSPromise<CommonResult>(fun(resolve, reject) {
		// Cleared first, so the read loop ends once the current read returns.
		isRecording = false;
		try {
			if (recordingThread != null) {
				recordingThread!!.interrupt();
				// Waits for the read in progress, so the recorder is released only after the thread ends.
				recordingThread!!.join();
				recordingThread = null;
			}
			if (audioRecord != null) {
				// stop() is only called on a recorder that reached the initialized state; release
				// runs either way.
				if (audioRecord!!.getState() == AudioRecord.STATE_INITIALIZED) {
					audioRecord!!.stop();
				}
				audioRecord!!.release();
				audioRecord = null;
			}
			// Also resolves when nothing was recording.
			resolve(CommonResult(code = 0, message = "录音停止"))
		} catch (e: Exception) {
			reject(CommonResult(code = -1, message = "停止录音失败: " + e.message));
		}
	})
};
/**
 * 监听音频帧数据
 * @param {function} callback - 帧回调函数
 */
fun onFrame(callback: (frameData: AudioFrameData) -> Unit) {
	// There is a single slot: a new callback replaces the old one, and the recording thread reads
	// it at every frame.
	frameCallback = callback;
};
/**
 * 取消监听音频帧
 * @returns {CommonResult} 操作结果
 */
fun offFrame(): CommonResult {
	// Frames already posted to the main thread check the slot again, so none reach a removed
	// callback.
	frameCallback = null;
	return CommonResult(code = 0, message = "已取消帧回调");
};
/**
 * 获取当前录音状态
 * @returns {RecorderStatus} 录音状态
 */
fun getStatus(): RecorderStatus {
	// The sampleRate is the value stored by the last init, whether or not recording is active.
	return RecorderStatus(isRecording = isRecording, sampleRate = currentSampleRate);
};
suspend fun initRecorderByJs(options: RecorderOptionsJSONObject?): Deferred<InitResult> {
	// A null options object stays null, so init falls back to 16000 Hz and 1 channel.
	return initRecorder(if (options != null) RecorderOptions(sampleRate = options.sampleRate, channels = options.channels) else null).toDeferred<InitResult>();
};
suspend fun initByJs(options: RecorderOptionsJSONObject?): Deferred<InitResult> {
	return init(if (options != null) RecorderOptions(sampleRate = options.sampleRate, channels = options.channels) else null).toDeferred<InitResult>();
};
suspend fun requestPermissionByJs(): Deferred<PermissionResult> {
	return requestPermission().toDeferred<PermissionResult>();
};
suspend fun startByJs(options: RecorderOptionsJSONObject?): Deferred<CommonResult> {
	return start(if (options != null) RecorderOptions(sampleRate = options.sampleRate, channels = options.channels) else null).toDeferred<CommonResult>();
};
suspend fun stopByJs(): Deferred<CommonResult> {
	return stop().toDeferred<CommonResult>();
};
fun onFrameByJs(callback: UTSCallback) {
	// 复用已包装的 JS 回调，保证同一回调对应同一函数对象
	onFrame((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = fun (frameData: AudioFrameData) {
			callback.invoke(frameData);
		};
		callback.fnJS;
	}) as (frame: AudioFrameData) -> Unit);
};
fun offFrameByJs(): CommonResult {
	return offFrame();
};
fun getStatusByJs(): RecorderStatus {
	return getStatus();
};
