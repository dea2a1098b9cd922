/*
 * JSON form of SeekCastOptions; position is lateinit, so reading it before assignment throws
 * UninitializedPropertyAccessException.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SeekCastOptionsJSONObject : UTSJSONObject() {
	open lateinit var position: Number
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
