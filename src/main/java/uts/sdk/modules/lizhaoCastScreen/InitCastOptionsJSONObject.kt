/*
 * JSON form of InitCastOptions: the same five optional settings, each null when absent, with the
 * three callbacks held as UTSCallback values instead of typed lambdas.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InitCastOptionsJSONObject : UTSJSONObject() {
	open var debug: Boolean? = null
	open var autoStartDiscovery: Boolean? = null
	open var discoveryTimeoutMs: Number? = null
	open var sessionSyncIntervalMs: Number? = null
	open var autoRediscoverOnNetworkChange: Boolean? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
