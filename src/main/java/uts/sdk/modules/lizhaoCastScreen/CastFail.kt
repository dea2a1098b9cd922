/*
 * Extends the platform error interface with a Number error code and optional details.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uniapp.IUniError

@Suppress("INTERFACE_WITH_SUPERCLASS", "OVERRIDING_FINAL_MEMBER", "RETURN_TYPE_MISMATCH_ON_OVERRIDE", "CONFLICTING_OVERLOADS")
public interface CastFail : IUniError {
    override var errCode: Number
    open var details: Any?
}
