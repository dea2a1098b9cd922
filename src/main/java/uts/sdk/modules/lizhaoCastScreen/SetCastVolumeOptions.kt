/*
 * Holds the options for setting a cast volume: a required numeric volume and three optional
 * callback lambdas, each defaulting to null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * volume is the only constructor parameter without a default, so callers must always pass it; fail
 * alone receives a CastFail, while success and complete take Any?.
 */
@Suppress("INVALID_ANNOTATION_TARGET", "UNUSED_ANONYMOUS_PARAMETER", "ANNOTATION_WILL_BE_APPLIED_ONLY_TO_PROPERTY_OR_FIELD", "USELESS_CAST", "UNUSED_VARIABLE")
open class SetCastVolumeOptions (
    @JsonNotNull
    open var volume: Number,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((res: CastFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject() {

}
