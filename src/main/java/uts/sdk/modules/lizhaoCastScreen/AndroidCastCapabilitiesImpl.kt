/*
 * Reports the Android adapter's cast features as fixed defaults: every Boolean flag is true except
 * systemRoute, and reason is null. All properties are var, so a caller can change them after
 * construction.
 */
package uts.sdk.modules.lizhaoCastScreen

open class AndroidCastCapabilitiesImpl : CastCapabilities {
    override var supported: Boolean = true
    override var platform: String = "app-android"
    override var adapter: String = "android-dlna-upnp-native"
    override var discovery: Boolean = true
    override var systemRoute: Boolean = false
    override var builtinPanel: Boolean = true
    override var mediaCast: Boolean = true
    override var pause: Boolean = true
    override var resume: Boolean = true
    override var seek: Boolean = true
    override var volume: Boolean = true
    override var requiresCustomBase: Boolean = true
    override var reason: String? = null
}
