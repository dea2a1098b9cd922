/*
 * Carries the same volume options as a UTSJSONObject subclass, with the callbacks held as
 * UTSCallback values instead of Kotlin lambdas.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
open class SetCastVolumeOptionsJSONObject: UTSJSONObject {
    /**
     * The constructor never sets this, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var volume: Number
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    constructor() : super() {
        this.success = null as UTSCallback?
        this.fail = null as UTSCallback?
        this.complete = null as UTSCallback?
    }
}
