/*
 * Describes media to cast. Only url is required and @JsonNotNull. Resume key, metadata, timing,
 * headers, text tracks, the preferred track id and the failure policy all default to null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

public open class CastMediaSource(
    @JsonNotNull
    open var url: String,
    open var resumeKey: String? = null,
    open var mediaKind: String? = null,
    open var title: String? = null,
    open var mimeType: String? = null,
    open var poster: String? = null,
    open var duration: Number? = null,
    open var startPosition: Number? = null,
    open var headers: Any? = null,
    open var extras: Any? = null,
    open var textTracks: UTSArray<CastTextTrack>? = null,
    open var preferredTextTrackId: String? = null,
    open var textTrackFailurePolicy: String? = null
) : UTSObject()
