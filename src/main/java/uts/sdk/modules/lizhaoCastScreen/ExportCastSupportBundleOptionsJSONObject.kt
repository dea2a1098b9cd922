/*
 * JSON-object form of the export options; all fields default to null, and the callbacks are
 * untyped UTSCallback values, so success carries no bundle type here.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ExportCastSupportBundleOptionsJSONObject : UTSJSONObject() {
	open var includeDevices: Boolean? = null
	open var includeRecentEvents: Boolean? = null
	open var maxEvents: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
