package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 音频帧数据
open class AudioFrameData (
	@JsonNotNull
	open var data: String,
	@JsonNotNull
	open var size: Number,
	@JsonNotNull
	open var sampleRate: Number
) : UTSObject();
