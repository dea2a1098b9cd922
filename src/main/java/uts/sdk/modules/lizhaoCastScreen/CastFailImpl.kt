package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uniapp.UniError

public open class CastFailImpl : UniError, CastFail {
    @Suppress("USELESS_CAST")
    constructor(errCode: Number, details: Any? = null) : super() {
        this.errSubject = UniErrorSubject as Any?;
        // Must be assigned before errMsg, because the message lookup reads this.errCode.
        this.errCode = errCode as Number;
        // A code missing from CastErrors yields an empty message rather than null.
        this.errMsg = CastErrors[this.errCode as Number] ?: "";
        // The same details value is exposed through both data and details.
        this.data = details as Any?;
        this.details = details as Any?;
    }
    override lateinit var errCode: Number
    override var details: Any? = null
}
