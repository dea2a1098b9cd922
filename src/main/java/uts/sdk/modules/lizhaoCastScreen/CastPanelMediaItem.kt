/*
 * Describes one playable entry as a UTSObject, where every field except title is optional and
 * defaults to null; text tracks are held as a UTSArray of CastTextTrack.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CastPanelMediaItem(
	open var id: String? = null,
	open var resumeKey: String? = null,
	@JsonNotNull
	open var title: String,
	open var url: String? = null,
	open var mediaKind: String? = null,
	open var mimeType: String? = null,
	open var poster: String? = null,
	open var duration: Number? = null,
	open var startPosition: Number? = null,
	open var episodeIndex: Number? = null,
	open var qualityLabel: String? = null,
	open var extras: Any? = null,
	open var textTracks: UTSArray<CastTextTrack>? = null,
	open var preferredTextTrackId: String? = null,
	open var textTrackFailurePolicy: String? = null
) : UTSObject()
