/*
 * Contract for a platform's cast features: support, platform and adapter names, the controls it
 * offers, and an optional reason string.
 */
package uts.sdk.modules.lizhaoCastScreen

interface CastCapabilities {
    var supported: Boolean
    var platform: String
    var adapter: String
    var discovery: Boolean
    var systemRoute: Boolean
    var builtinPanel: Boolean
    var mediaCast: Boolean
    var pause: Boolean
    var resume: Boolean
    var seek: Boolean
    var volume: Boolean
    var requiresCustomBase: Boolean
    var reason: String?
}
