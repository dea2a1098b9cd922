/*
 * Mirrors the discovery options as a UTSJSONObject subclass whose callbacks are UTSCallback values
 * rather than Kotlin lambdas.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class StartDiscoveryOptionsJSONObject: UTSJSONObject {
    /**
     * Unlike the volume and cast JSON objects, no field here is lateinit, so every property can be
     * read right after construction and is null until assigned.
     */
    open var timeoutMs: Number? = null
    open var clearBeforeStart: Boolean? = null
    open var manualDeviceDescriptionUrl: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    constructor() : super() {
        this.timeoutMs = null as Number?
        this.clearBeforeStart = null as Boolean?
        this.manualDeviceDescriptionUrl = null as String?
        this.success = null as UTSCallback?
        this.fail = null as UTSCallback?
        this.complete = null as UTSCallback?
    }
}
