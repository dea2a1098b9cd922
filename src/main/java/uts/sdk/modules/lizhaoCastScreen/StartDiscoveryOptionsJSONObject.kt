package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class StartDiscoveryOptionsJSONObject: UTSJSONObject {
    open var timeoutMs: Number?
    open var clearBeforeStart: Boolean?
    open var manualDeviceDescriptionUrl: String?
    open var success: UTSCallback?
    open var fail: UTSCallback?
    open var complete: UTSCallback?
    constructor() : super() {
        // None of these properties is lateinit, so each must be set here. All start as null, and
        // no field is required.
        this.timeoutMs = null as Number?
        this.clearBeforeStart = null as Boolean?
        this.manualDeviceDescriptionUrl = null as String?
        this.success = null as UTSCallback?
        this.fail = null as UTSCallback?
        this.complete = null as UTSCallback?
    }
}
