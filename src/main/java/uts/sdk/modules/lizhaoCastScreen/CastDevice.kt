/*
 * Describes one cast target device as a UTS object. Only id, name and type are required and marked
 * @JsonNotNull. Addresses, control URLs, model details, connection state and playback-rate data
 * default to null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

public open class CastDevice(
    @JsonNotNull
    open var id: String,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var type: String,
    open var host: String? = null,
    open var location: String? = null,
    open var avTransportControlUrl: String? = null,
    open var renderingControlUrl: String? = null,
    open var modelName: String? = null,
    open var manufacturer: String? = null,
    open var connected: Boolean? = null,
    open var supportedPlaybackRates: UTSArray<Number>? = null,
    open var playbackRateSupport: String? = null,
    open var extras: Any? = null
) : UTSObject()
