package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 权限申请结果
open class PermissionResult (
	@JsonNotNull
	open var code: Number,
	@JsonNotNull
	open var granted: Boolean = false,
	@JsonNotNull
	open var message: String
) : UTSObject();
