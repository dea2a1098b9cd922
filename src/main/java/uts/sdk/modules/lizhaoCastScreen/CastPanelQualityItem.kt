package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/** Public payload shape for quality switch candidate. */
open class CastPanelQualityItem(
    var id: String? = null,
    
    @JsonNotNull
    var label: String,
    
    var url: String? = null,
    
    var mediaKind: String? = null,
    
    var mimeType: String? = null,
    
    var bitrate: Number? = null,
    
    var selected: Boolean? = null,
    
    var extras: Any? = null,
    
    var textTracks: UTSArray<CastTextTrack>? = null,
    
    var preferredTextTrackId: String? = null,
    
    var textTrackFailurePolicy: String? = null,

) : UTSObject()
