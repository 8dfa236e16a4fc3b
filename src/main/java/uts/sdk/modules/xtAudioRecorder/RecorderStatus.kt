package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 录音状态
open class RecorderStatus (
	@JsonNotNull
	open var isRecording: Boolean = false,
	@JsonNotNull
	open var sampleRate: Number
) : UTSObject();
