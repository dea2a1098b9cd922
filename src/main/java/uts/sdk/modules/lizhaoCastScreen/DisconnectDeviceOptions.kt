/*
 * Typed options for disconnecting; stopRemote and all three callbacks are optional and default to
 * null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

open class DisconnectDeviceOptions(
	open var stopRemote: Boolean? = null,
	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((res: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
