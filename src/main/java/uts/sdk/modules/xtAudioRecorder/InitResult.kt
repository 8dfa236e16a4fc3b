package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 初始化结果
open class InitResult (
	@JsonNotNull
	open var code: Number,
	@JsonNotNull
	open var message: String,
	open var sampleRate: Number? = null,
	open var bufferSize: Number? = null
) : UTSObject();
