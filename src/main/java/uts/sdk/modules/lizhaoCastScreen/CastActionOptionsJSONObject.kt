/*
 * Script-facing form of the cast action options, where success, fail and complete are UTSCallback
 * values, each null by default.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class CastActionOptionsJSONObject() : UTSJSONObject() {
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
