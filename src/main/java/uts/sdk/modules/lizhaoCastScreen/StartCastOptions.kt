/*
 * Holds the options for starting a cast: an optional device id and autoConnect flag, a required
 * media source, and three optional callbacks.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * media is the only parameter without a default, so every caller must supply a CastMediaSource.
 */
@Suppress("INVALID_ANNOTATION_TARGET", "UNUSED_ANONYMOUS_PARAMETER", "ANNOTATION_WILL_BE_APPLIED_ONLY_TO_PROPERTY_OR_FIELD", "USELESS_CAST", "UNUSED_VARIABLE")
open class StartCastOptions (
    open var deviceId: String? = null,
    @JsonNotNull
    open var media: CastMediaSource,
    open var autoConnect: Boolean? = null,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((res: CastFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject() {

}
