package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

/**
 * success receives a typed CastDiagnostics; devices are listed only when includeDevices is true.
 */
open class GetCastDiagnosticsOptions(
	open var includeDevices: Boolean? = null,
	open var success: ((res: CastDiagnostics) -> Unit)? = null,
	open var fail: ((res: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
