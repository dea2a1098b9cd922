/*
 * Every field defaults to null, so a caller sets only what it needs; success and complete take a
 * nullable value, while fail takes a CastFail.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

open class InitCastOptions (
    open var debug: Boolean? = null,
    open var autoStartDiscovery: Boolean? = null,
    open var discoveryTimeoutMs: Number? = null,
    open var sessionSyncIntervalMs: Number? = null,
    open var autoRediscoverOnNetworkChange: Boolean? = null,
    open var success: ((res: Any?) -> Unit)? = null,
    open var fail: ((res: CastFail) -> Unit)? = null,
    open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject()
