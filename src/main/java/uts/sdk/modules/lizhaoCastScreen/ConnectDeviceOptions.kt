/*
 * Typed options for connecting to a device by deviceId, with optional success, fail and complete
 * callbacks; fail receives a CastFail.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ConnectDeviceOptions(
	@JsonNotNull
	open var deviceId: String,
	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((res: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
