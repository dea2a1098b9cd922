/*
 * Holds the options for starting device discovery: a timeoutMs number, a clear-before-start flag,
 * a manual device description URL, and three optional callbacks.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

/**
 * Every parameter defaults to null, so these options can be built with no arguments.
 */
@Suppress("INVALID_ANNOTATION_TARGET", "UNUSED_ANONYMOUS_PARAMETER", "ANNOTATION_WILL_BE_APPLIED_ONLY_TO_PROPERTY_OR_FIELD", "USELESS_CAST", "UNUSED_VARIABLE")
open class StartDiscoveryOptions (
    open var timeoutMs: Number? = null,
    open var clearBeforeStart: Boolean? = null,
    open var manualDeviceDescriptionUrl: String? = null,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((res: CastFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject() {

}
