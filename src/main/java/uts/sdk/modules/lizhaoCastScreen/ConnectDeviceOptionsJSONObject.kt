/*
 * JSON-object form of the connect options, with callbacks held as untyped nullable UTSCallback
 * values.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ConnectDeviceOptionsJSONObject : UTSJSONObject() {
	/**
	 * Being lateinit, reading it before assignment throws, so deviceId must be set first.
	 */
	open lateinit var deviceId: String
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
