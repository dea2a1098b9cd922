/*
 * Carries the cast-start options as a UTSJSONObject subclass, with the callbacks held as
 * UTSCallback values rather than Kotlin lambdas.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class StartCastOptionsJSONObject: UTSJSONObject {
    open var deviceId: String? = null
    /**
     * The constructor leaves this unset, so it must be assigned before any read or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var media: CastMediaSource
    open var autoConnect: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    /**
     * Sets all five optional fields to null again, while media stays uninitialized.
     */
    constructor() : super() {
        this.deviceId = null as String?
        this.autoConnect = null as Boolean?
        this.success = null as UTSCallback?
        this.fail = null as UTSCallback?
        this.complete = null as UTSCallback?
    }
}
