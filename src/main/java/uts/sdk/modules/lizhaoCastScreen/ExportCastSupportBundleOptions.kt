/*
 * Typed options for exporting a support bundle: flags for including devices and recent events, an
 * event cap, and callbacks. Here success receives the CastSupportBundle itself rather than Any.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

open class ExportCastSupportBundleOptions(
	open var includeDevices: Boolean? = null,
	open var includeRecentEvents: Boolean? = null,
	open var maxEvents: Number? = null,
	open var success: ((res: CastSupportBundle) -> Unit)? = null,
	open var fail: ((res: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
