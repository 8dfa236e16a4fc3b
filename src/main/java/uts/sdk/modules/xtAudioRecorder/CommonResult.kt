package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 通用结果（用于停止、启动等无返回值操作）
open class CommonResult (
	@JsonNotNull
	open var code: Number,
	@JsonNotNull
	open var message: String
) : UTSObject();
