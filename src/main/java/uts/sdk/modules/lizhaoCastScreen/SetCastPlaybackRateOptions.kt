package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only rate lacks a default and must be passed; each callback defaults to null.
 */
open class SetCastPlaybackRateOptions (
    @JsonNotNull
    open var rate: Number,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((res: CastFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject()
