package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toLowerCase

var activePanelOptions: CastPanelOptions? = null
var currentDevice: CastDevice? = null
var currentMedia: CastMediaSource? = null
var devices: UTSArray<CastDevice> = UTSArray()
var durationValue: Number = 0
var playbackRateValue: Number = 1

fun syncDevicesFromNative() {
	try {
		val parsed = JSON.parse(CastScreenNative.getDiscoveredDevicesJson())
		if (parsed !is UTSArray<*>) {
			return
		}
		val next = UTSArray<CastDevice>()
		for (item in parsed) {
			if (item is UTSJSONObject) {
				// Each entry is re-serialised so it goes through the same parsing as single-device
				// updates. Entries that yield no device are dropped.
				val device = deviceFromJson(JSON.stringify(item))
				if (device != null) {
					next.push(device)
				}
			}
		}
		// The native list replaces the cached one wholesale. On a parse failure or a non-array
		// result, the previous list stays as it was.
		devices = mergeDeviceList(next)
	} catch (e: Throwable) {
		log("同步原生设备列表失败")
	}
}

fun upsertDiscoveredDeviceFromJson(jsonText: String): CastDevice? {
	val device = deviceFromJson(jsonText)
	if (device != null) {
		val dedupKey = deviceDedupKey(device)
		// 同一设备可能以不同 id 上报，按 id 或去重键匹配已有条目
		val index = devices.findIndex(fun(item: CastDevice): Boolean {
			return item.id == device.id || deviceDedupKey(item) == dedupKey
		})
		if (index >= 0) {
			// An existing match is replaced in place, keeping its position, before the whole list
			// is merged again.
			devices.splice(index, 1, device)
		} else {
			devices.push(device)
		}
		devices = mergeDeviceList(devices)
		emit("deviceFound", device)
		emit("deviceListChange", devices)
		refreshMinimalDiscoverySnapshotByAndroid()
	}
	return device
}

fun mediaToJson(media: CastMediaSource): String {
	val mediaKind = if (isImageMediaSource(media)) "image" else if (isAudioMediaSource(media)) "audio" else "video"
	val defaultTitle = if (mediaKind == "image") "投屏图片" else if (mediaKind == "audio") "投屏音频" else "投屏视频"
	return JSON.stringify(
		_uO(
			"url" to media.url,
			"mediaKind" to (media.mediaKind ?: mediaKind),
			"title" to (media.title ?: defaultTitle),
			"mimeType" to defaultMimeTypeForMedia(media),
			"poster" to (media.poster ?: ""),
			"duration" to (media.duration ?: 0),
			"startPosition" to (media.startPosition ?: 0),
			"resumeKey" to (media.resumeKey ?: ""),
			"headers" to media.headers,
			"extras" to media.extras,
			"textTracks" to (media.textTracks ?: UTSArray<CastTextTrack>()),
			"preferredTextTrackId" to (media.preferredTextTrackId ?: ""),
			"textTrackFailurePolicy" to (media.textTrackFailurePolicy ?: "continue-media")
		)
	)
}

fun mediaSourceFromPanelObject(raw: Any?, fallbackTitle: String?): CastMediaSource? {
	val obj = panelObjectFromAny(raw)
	if (obj == null) {
		return null
	}
	val url = jsonString(obj["url"]).trim()
	if (url.length == 0) {
		return null
	}
	var title = jsonString(obj["title"]).trim()
	val label = jsonString(obj["label"]).trim()
	// Title precedence is the item title, then the caller's fallback, then the label, then a fixed
	// default.
	if (title.length <= 0) {
		if (fallbackTitle != null && fallbackTitle.length > 0) {
			title = fallbackTitle
		} else if (label.length > 0) {
			title = label
		} else {
			title = "投屏视频"
		}
	}
	var mimeType = jsonString(obj["mimeType"], "")
	val mediaKindText = jsonString(obj["mediaKind"], "").toLowerCase()
	val isImage = isLikelyImageMediaSource(url.toLowerCase(), mimeType.toLowerCase(), mediaKindText)
	val isAudio = isLikelyAudioMediaSource(url.toLowerCase(), mimeType.toLowerCase(), mediaKindText)
	val textTracks = parsePanelTextTracks(obj["textTracks"])
	val mediaKind = if (isImage) "image" else if (isAudio) "audio" else "video"
	if (mimeType.length <= 0) {
		// An absent mimeType is filled from the detected kind, so image detection takes priority
		// over audio.
		mimeType = if (isImage) "image/jpeg" else if (isAudio) "audio/mpeg" else "video/mp4"
	}
	val poster = jsonString(obj["poster"])
	val duration = jsonNumber(obj, "duration", 0)
	val startPosition = jsonNumber(obj, "startPosition", 0)
	// 未提供 resumeKey 时以条目 id 作为续播标识
	val resumeKey = jsonString(obj["resumeKey"], jsonString(obj["id"]))
	val extras = obj["extras"]
	val preferredTextTrackId = jsonString(obj["preferredTextTrackId"])
	// Any value other than "fail-cast", including a missing one, falls back to "continue-media".
	val textTrackFailurePolicy = if (jsonString(obj["textTrackFailurePolicy"]) == "fail-cast") "fail-cast" else "continue-media"
	val media = CastMediaSource(url, resumeKey, mediaKind, title, mimeType, poster, duration, startPosition, null, extras, textTracks, preferredTextTrackId, textTrackFailurePolicy)
	resolveAndroidStartPosition(media, media.startPosition ?: 0)
	return media
}

fun parsePanelTextTracks(raw: Any?): UTSArray<CastTextTrack> {
	if (raw == null) {
		return UTSArray()
	}
	try {
		val text = JSON.stringify(raw)
		if (text.isNullOrEmpty()) {
			return UTSArray()
		}
		return JSON.parse<UTSArray<CastTextTrack>>(text) ?: UTSArray()
	} catch (e: Throwable) {
		return UTSArray()
	}
}

fun panelObjectFromAny(raw: Any?): UTSJSONObject? {
	if (raw == null) {
		return null
	}
	if (raw is UTSJSONObject) {
		return raw
	}
	try {
		val text = jsonString(raw)
		if (text.length == 0) {
			return null
		}
		val parsed = JSON.parse(text)
		if (parsed is UTSJSONObject) {
			return parsed
		}
	} catch (e: Throwable) {
		// This fallback runs only when the first attempt throws. A first parse that succeeds but
		// isn't an object returns null without retrying.
		try {
			val parsed = JSON.parse(JSON.stringify(raw))
			if (parsed is UTSJSONObject) {
				return parsed
			}
		} catch (inner: Throwable) {
		}
	}
	return null
}

fun inheritAndroidPanelResumeIdentity(media: CastMediaSource, options: CastPanelOptions?) {
	// A resume key that is already set is never overwritten.
	if ((media.resumeKey ?: "").trim().length > 0 || options == null || options.episodes == null) {
		return
	}
	val index: Number = options.currentEpisodeIndex ?: 0
	val episodes = options.episodes!!
	if (index < 0 || index >= episodes.length) {
		return
	}
	val item = episodes[index]
	val mediaUrl = media.url.trim()
	val itemUrl = if (item.url == null) "" else item.url!!.trim()
	// 仅当当前媒体就是选中的剧集时才继承其续播标识
	if (mediaUrl.length == 0 || itemUrl.length == 0 || mediaUrl != itemUrl) {
		return
	}
	val itemResumeKey = if (item.resumeKey == null) "" else item.resumeKey!!.trim()
	val itemId = if (item.id == null) "" else item.id!!.trim()
	// The episode's resumeKey is preferred, then its id. Both may be empty, which leaves an empty
	// key.
	media.resumeKey = if (itemResumeKey.length > 0) itemResumeKey else itemId
}

fun panelRequestedMediaByAndroid(options: CastPanelOptions?): CastMediaSource? {
	if (options != null && options.media != null) {
		val media = options.media!!
		inheritAndroidPanelResumeIdentity(media, options)
		resolveAndroidStartPosition(media, options.currentTime ?: 0)
		return media
	}
	if (options != null && options.episodes != null) {
		if (!numberEquals(options.episodes!!.length, 0)) {
			val index: Number = options.currentEpisodeIndex ?: 0
			if (index >= 0 && index < options.episodes!!.length) {
				val item = options.episodes!![index]
				return mediaSourceFromPanelObject(JSON.stringify(item), item.title)
			}
		}
	}
	return null
}

fun isSamePanelMediaByAndroid(left: CastMediaSource?, right: CastMediaSource?): Boolean {
	if (left == null || right == null) {
		return false
	}
	val leftUrl = jsonString(left.url).trim()
	val rightUrl = jsonString(right.url).trim()
	// Empty URLs never count as the same media, so two URL-less sources are always treated as
	// different.
	return leftUrl.length > 0 && leftUrl == rightUrl
}

fun panelReplacementMediaByAndroid(options: CastPanelOptions?): CastMediaSource? {
	val requested = panelRequestedMediaByAndroid(options)
	val current = currentMedia
	// A replacement exists only while something is already casting and the requested URL differs.
	if (current != null && requested != null && !isSamePanelMediaByAndroid(current, requested)) {
		return requested
	}
	return null
}

fun panelAutoStartMediaByAndroid(options: CastPanelOptions?): CastMediaSource? {
	val replacement = panelReplacementMediaByAndroid(options)
	if (replacement != null) {
		return replacement
	}
	// With nothing casting, only the minimal style starts the requested media automatically.
	if (currentMedia == null && normalizedPanelStyleByAndroid(options) == "minimal") {
		return panelRequestedMediaByAndroid(options)
	}
	return null
}

fun resolvePanelDurationByAndroid(options: CastPanelOptions?, panelCurrentMedia: CastMediaSource?, panelMedia: CastMediaSource?): Number {
	// Duration precedence is the live durationValue, then the casting media's duration, then
	// options.duration, then the panel media's duration, then 0. The first two apply only while
	// something is casting.
	val optionDuration: Number = options?.duration ?: 0
	val mediaDuration: Number = panelMedia?.duration ?: 0
	// 正在投屏时优先使用实际播放时长
	if (panelCurrentMedia != null) {
		if (durationValue > 0) {
			return durationValue
		}
		val currentDuration: Number = panelCurrentMedia.duration ?: 0
		if (currentDuration > 0) {
			return currentDuration
		}
	}
	if (optionDuration > 0) {
		return optionDuration
	}
	if (mediaDuration > 0) {
		return mediaDuration
	}
	return 0
}

fun panelFallbackMediaTitle(): String {
	// Title precedence is the requested media, then options.mediaTitle, then the current media,
	// then the default.
	val requestedTitle = panelRequestedMediaByAndroid(activePanelOptions)?.title ?: ""
	if (requestedTitle.length > 0) {
		return requestedTitle
	}
	val optionTitle = if (activePanelOptions != null) (activePanelOptions!!.mediaTitle ?: "") else ""
	if (optionTitle.length > 0) {
		return optionTitle
	}
	val currentTitle = if (currentMedia != null) (currentMedia!!.title ?: "") else ""
	if (currentTitle.length > 0) {
		return currentTitle
	}
	return "投屏视频"
}

/**
 * This cycles dark → light → auto → dark, and any other value, including null, goes to dark.
 */
fun nextPanelTheme(theme: String?): String {
	if (theme == "dark") {
		return "light"
	}
	if (theme == "light") {
		return "auto"
	}
	return "dark"
}

fun ensureActivePanelOptions(): CastPanelOptions {
	if (activePanelOptions == null) {
		activePanelOptions = CastPanelOptions(theme = "dark")
	}
	return activePanelOptions!!
}

fun updateActivePanelQuality(obj: UTSJSONObject) {
	// Quality is only recorded on existing options and never creates them.
	if (activePanelOptions == null) {
		return
	}
	val quality = panelObjectFromAny(obj["quality"])
	if (quality == null) {
		return
	}
	val id = jsonString(quality["id"]).trim()
	val label = jsonString(quality["label"]).trim()
	// The id wins over the label. If both are blank, the stored quality becomes an empty string.
	activePanelOptions!!.currentQuality = if (id.length > 0) id else label
}

fun normalizedPanelStyleByAndroid(options: CastPanelOptions?): String {
	if (options != null && options.panelStyle == "minimal") {
		return "minimal"
	}
	return "classic"
}

fun defaultPanelPlaybackRatesByAndroid(): UTSArray<Number> {
	return _uA<Number>(0.5, 1.0, 1.5, 2.0)
}

fun normalizedPanelPlaybackRatesByAndroid(options: CastPanelOptions?): UTSArray<Number> {
	val source = options?.playbackRates
	if (source == null || numberEquals(source.length, 0)) {
		return defaultPanelPlaybackRatesByAndroid()
	}
	// 过滤非正值并按近似相等去重
	val rates = UTSArray<Number>()
	for (rate in source) {
		if (rate <= 0) {
			continue
		}
		var duplicated = false
		for (existing in rates) {
			// Rates within 0.0001 of each other count as one. For example, [1, 1.00001, 0, -2]
			// becomes [1], and if nothing survives, the defaults are returned.
			if (Math.abs(existing - rate) < 0.0001) {
				duplicated = true
			}
		}
		if (!duplicated) {
			rates.push(rate)
		}
	}
	if (rates.length > 0) {
		return rates
	}
	return defaultPanelPlaybackRatesByAndroid()
}

fun playbackRateSupportByAndroid(options: CastPanelOptions?): String {
	// Only an explicit false hides the control. A null value still goes on to check the media and
	// device.
	if (options != null && options.showPlaybackRate == false) {
		return "unsupported"
	}
	val media = panelRequestedMediaByAndroid(options) ?: currentMedia
	if (media == null || isImageMediaSource(media)) {
		return "unsupported"
	}
	val device = currentDevice
	if (device == null) {
		return "unknown"
	}
	// A missing rate list means the device's capability is unknown. An empty list instead falls
	// through to "unsupported".
	val supportedRates = device.supportedPlaybackRates
	if (supportedRates == null) {
		return "unknown"
	}
	val rates = normalizedPanelPlaybackRatesByAndroid(options)
	val currentRate = normalizedPlaybackRateByAndroid(playbackRateValue)
	// 只要设备支持切换到当前倍速以外的任一候选倍速即视为支持
	for (rate in rates) {
		if (Math.abs(rate - currentRate) < 0.0001) {
			continue
		}
		if (supportedRates.some(fun(supported: Number): Boolean {
				return Math.abs(supported - rate) < 0.0001
			})) {
			return "supported"
		}
	}
	return "unsupported"
}

fun playbackRateLabelByAndroid(options: CastPanelOptions?): String {
	val label = (options?.playbackRateLabel ?: "").trim()
	if (label.length > 0) {
		return label
	}
	return "倍速"
}
