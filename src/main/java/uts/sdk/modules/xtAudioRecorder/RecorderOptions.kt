package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.UTSObject

// 录音参数
open class RecorderOptions (
	open var sampleRate: Number? = null,
	open var channels: Number? = null
) : UTSObject();
