/*
 * Optional sampleRate and channels that the ByJs functions copy into RecorderOptions.
 */
package uts.sdk.modules.xtAudioRecorder

import io.dcloud.uts.UTSJSONObject

// 录音参数
open class RecorderOptionsJSONObject : UTSJSONObject() {
	open var sampleRate: Number? = null
	open var channels: Number? = null
}
