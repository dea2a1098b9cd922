/*
 * JSON-object form of the capability query options, holding the three callbacks as nullable
 * UTSCallback values.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetCastCapabilitiesOptionsJSONObject : UTSJSONObject() {
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
