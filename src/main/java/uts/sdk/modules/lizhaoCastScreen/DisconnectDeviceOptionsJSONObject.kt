/*
 * JSON-object form of the disconnect options; every field is nullable and starts as null, so an
 * empty object is valid.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DisconnectDeviceOptionsJSONObject : UTSJSONObject() {
	open var stopRemote: Boolean? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
