package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.*

// Android cast-panel helpers: device parsing and merging, JSON readers, playback-rate
// normalisation, and the remembered-progress and panel volume queue logic.

private var activePanelOptions: CastPanelOptions? = null

private const val CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS = 5

private const val CAST_PROGRESS_PERSIST_INTERVAL_MS = 3000

private const val CAST_PROGRESS_PERSIST_MIN_DELTA = 1

private var currentMedia: CastMediaSource? = null

private var panelDeviceSelectionInFlight = false

private var panelVisibleByAndroid = false

private var panelVolumeCommandInFlight = false

private var volumeKnownValue = false

private var devices: UTSArray<CastDevice> = UTSArray()

private var stateValue: String = "disconnected"

private var currentTimeValue: Number = 0

private var durationValue: Number = 0

private var volumeValue: Number = 0

private var androidProgressLastSavedAt: Number = 0

private var androidProgressLastSavedPosition: Number = 0

private var panelLastConfirmedProgress: Number = 0

private var pendingPanelVolumeSteps: Number = 0

private var panelVolumeQueueGeneration: Number = 0

/**
 * When several devices share an id, the last match in the list is returned.
 */
fun findDevice(deviceId: String): CastDevice? {
  var found: CastDevice? = null
  for (device in devices) {
    if (device.id == deviceId) {
      found = device
    }
  }
  return found
}

fun isHttpMedia(media: CastMediaSource): Boolean {
  val url = media.url.trim()
  return url.startsWith("http://") || url.startsWith("https://")
}

fun preferNonEmptyString(current: String?, fallback: String?): String {
  val value = current ?: ""
  return if (value.length > 0) value else (fallback ?: "")
}

fun jsonString(raw: Any?, fallback: String = ""): String {
  return if (raw == null) fallback else raw.toString(10)
}

fun jsonBoolean(obj: UTSJSONObject, key: String, fallback: Boolean): Boolean {
  val rawValue = obj.get(key)
  if (rawValue != null) {
    // Matching ignores case, so "TRUE" and "1" both read as true; any other text falls back.
    val normalizedValue = jsonString(rawValue, "").toLowerCase()
    if (normalizedValue == "true" || normalizedValue == "1") return true
    if (normalizedValue == "false" || normalizedValue == "0") return false
  }
  return fallback
}

fun jsonNumber(obj: UTSJSONObject, key: String, fallback: Number): Number {
  val rawValue = obj.get(key)
  if (rawValue != null) {
    val parsedValue = parseFloat(jsonString(rawValue, ""))
    if (!isNaN(parsedValue)) return parsedValue
  }
  return fallback
}

fun normalizedPlaybackRateSupportByAndroid(value: String): String {
  return when (value) {
    "supported" -> "supported"
    "unsupported" -> "unsupported"
    else -> "unknown"
  }
}

fun preferPlaybackRateSupportByAndroid(next: String?, previous: String?): String? {
  // A fresh "unknown" never overwrites an earlier "supported" or "unsupported", and a null next
  // keeps the previous value.
  if (next == "unknown" && previous != null && previous != "unknown") {
    return previous
  }
  return next ?: previous
}

fun parseOptionalNumberArray(raw: Any?): UTSArray<Number>? {
  if (raw == null) {
    return null
  }
  try {
    // Round-tripping through JSON accepts any array-like input; a non-array or a parse error
    // yields null, while an empty array yields an empty array. Example: [1, "1.5", 0, 1, -2]
    // becomes [1, 1.5].
    val encoded = JSON.stringify(raw)
    if (encoded == null || encoded.trim().length == 0 || encoded.trim() == "null") {
      return null
    }
    val values = JSON.parse<UTSArray<Any?>>(encoded)
    if (values == null) {
      return null
    }
    val result = UTSArray<Number>()
    var index: Number = 0
    while (index < values.length) {
      val item = values[index]
      val number = parseFloat(jsonString(item, ""))
      // Keep only positive, distinct rates
      if (!isNaN(number) && number > 0 && !result.includes(number)) {
        result.push(number)
      }
      index++
    }
    return result
  } catch (e: Throwable) {
    return null
  }
}

fun deviceFromJson(jsonText: String): CastDevice? {
  try {
    val parsed = JSON.parse(jsonText)
    if (parsed !is UTSJSONObject) {
      return null
    }
    val source = parsed
    return CastDevice(
      id = jsonString(source.get("id")),
      name = jsonString(source.get("name"), "DLNA 投屏设备"),
      type = "dlna",
      host = jsonString(source.get("host")),
      location = jsonString(source.get("location")),
      avTransportControlUrl = jsonString(source.get("avTransportControlUrl")),
      renderingControlUrl = jsonString(source.get("renderingControlUrl")),
      modelName = jsonString(source.get("modelName")),
      manufacturer = jsonString(source.get("manufacturer")),
      connected = source.get("connected") == true || jsonString(source.get("connected")) == "true",
      supportedPlaybackRates = parseOptionalNumberArray(source.get("supportedPlaybackRates")),
      playbackRateSupport = normalizedPlaybackRateSupportByAndroid(jsonString(source.get("playbackRateSupport"), "unknown")),
      extras = null
    )
  } catch (e: Throwable) {
    return null
  }
}

fun normalizeDeviceKey(value: String?): String {
  val normalized = (if (value == null) "" else value.trim().toLowerCase())
  if (normalized.length == 0) return ""
  return if (normalized.endsWith("/")) normalized.substring(0, normalized.length - 1) else normalized
}

fun deviceDedupKey(device: CastDevice): String {
  val locationKey = normalizeDeviceKey(device.location)
  if (locationKey.length > 0) return "location:" + locationKey
  val avKey = normalizeDeviceKey(device.avTransportControlUrl)
  if (avKey.length > 0) return "avtransport:" + avKey
  val renderingKey = normalizeDeviceKey(device.renderingControlUrl)
  if (renderingKey.length > 0) return "rendering:" + renderingKey
  // The "|" separator alone has length 1, so the check requires more than one character; an empty
  // host and name fall through to the id.
  val hostNameKey = normalizeDeviceKey((device.host ?: "") + "|" + device.name)
  if (hostNameKey.length > 1) return "host-name:" + hostNameKey
  return "id:" + normalizeDeviceKey(device.id)
}

fun isTrue(value: Boolean?): Boolean {
  return value == true
}

/**
 * Devices are merged only within next, in order of first appearance. The first id is kept, later
 * names and URLs win when non-empty, and connected is true if either copy was.
 */
fun mergeDeviceList(next: UTSArray<CastDevice>): UTSArray<CastDevice> {
  val merged = UTSArray<CastDevice>()
  for (device in next) {
    val key = deviceDedupKey(device)
    val existingIndex = merged.findIndex { item: CastDevice ->
      deviceDedupKey(item) == key
    }
    if (existingIndex >= 0) {
      val existing = merged[existingIndex]
      merged.splice(existingIndex, 1, CastDevice(
          id = if (existing.id.length > 0) existing.id else device.id,
          name = if (device.name.length > 0) device.name else existing.name,
          type = device.type,
          host = preferNonEmptyString(device.host, existing.host),
          location = preferNonEmptyString(device.location, existing.location),
          avTransportControlUrl = preferNonEmptyString(device.avTransportControlUrl, existing.avTransportControlUrl),
          renderingControlUrl = preferNonEmptyString(device.renderingControlUrl, existing.renderingControlUrl),
          modelName = preferNonEmptyString(device.modelName, existing.modelName),
          manufacturer = preferNonEmptyString(device.manufacturer, existing.manufacturer),
          connected = isTrue(existing.connected) || isTrue(device.connected),
          supportedPlaybackRates = device.supportedPlaybackRates ?: existing.supportedPlaybackRates,
          playbackRateSupport = preferPlaybackRateSupportByAndroid(device.playbackRateSupport, existing.playbackRateSupport),
          extras = device.extras ?: existing.extras
      ))
    } else {
      merged.push(device)
    }
  }
  return merged
}

fun normalizedPlaybackRateByAndroid(value: Number): Number {
  // Zero or negative rates fall back to normal speed.
  return if (value > 0) value else 1.0
}

fun androidRememberProgressEnabled(): Boolean {
  // Only an explicit false disables it; missing options or a null flag leave it enabled.
  return activePanelOptions?.rememberProgress != false
}

fun androidResumeKey(media: CastMediaSource?): String {
  return if (media != null && media.resumeKey != null) (media.resumeKey as String).trim() else ""
}

fun resolveAndroidStartPosition(media: CastMediaSource, explicitStartPosition: Number = 0): Number {
  val activeMedia = currentMedia
  // The live duration is used only when this same URL is the active media and a duration has been
  // reported.
  val duration: Number = if (activeMedia != null && activeMedia.url == media.url && durationValue > 0) durationValue else (media.duration ?: 0)
  val resumeKey = androidResumeKey(media)
  val persistedPosition: Number = if (androidRememberProgressEnabled() && resumeKey.length > 0) readCastProgress(resumeKey, duration) else 0
  var startPosition = resolveCastStartPosition(explicitStartPosition, media.startPosition ?: 0, persistedPosition, duration)
  // A position at or past the end restarts from the beginning
  val reachedEnd = duration > 0 && startPosition >= duration
  if (reachedEnd) {
    startPosition = 0
    clearCastProgress(resumeKey)
  }
  // The resolved position is written back onto the media, so later reads see it.
  media.startPosition = startPosition
  return startPosition
}

fun resolveAndroidRememberedEpisodePosition(media: CastMediaSource): Number {
  val activeMedia = currentMedia
  val duration: Number = if (activeMedia != null && activeMedia.url == media.url && durationValue > 0) durationValue else (media.duration ?: 0)
  val resumeKey = androidResumeKey(media)
  val persistedPosition: Number = if (androidRememberProgressEnabled() && resumeKey.length > 0) readCastProgress(resumeKey, duration) else 0
  var startPosition = resolveRememberedCastPosition(media.startPosition ?: 0, persistedPosition, duration)
  val reachedEnd = duration > 0 && startPosition >= duration
  if (reachedEnd) {
    startPosition = 0
    clearCastProgress(resumeKey)
  }
  media.startPosition = startPosition
  return startPosition
}

fun rememberAndroidProgress(force: Boolean = false) {
  if (!androidRememberProgressEnabled()) return
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) return
  val resumeKey = androidResumeKey(media)
  if (resumeKey.length == 0) return
  val now = Date.now()
  // The larger of the reported time and the last confirmed panel progress is saved, so a lagging
  // report cannot move progress backwards.
  val position: Number = if (currentTimeValue > panelLastConfirmedProgress) currentTimeValue else panelLastConfirmedProgress
  var duration: Number = media.duration ?: 0
  if (durationValue > duration) {
    duration = durationValue
  }
  // Persist only when forced, after the interval, or once the position moved enough
  if (position > 0 && (force || now - androidProgressLastSavedAt >= CAST_PROGRESS_PERSIST_INTERVAL_MS || io.dcloud.uts.Math.abs(position - androidProgressLastSavedPosition) >= CAST_PROGRESS_PERSIST_MIN_DELTA)) {
    // Example: duration 100 gives clearFrom 95, so position 96 clears the entry. With duration
    // under 5, any positive position clears it.
    val clearFrom: Number = if (duration - CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS > 0) duration - CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS else 0
    // Near the end counts as finished, so the saved progress is dropped
    if (duration > 0 && position >= clearFrom) {
      clearCastProgress(resumeKey)
    } else {
      saveCastProgress(resumeKey, position, duration)
    }
    // The timestamps advance on a clear too, so the interval check restarts.
    androidProgressLastSavedAt = now
    androidProgressLastSavedPosition = position
  }
}

fun flushAndroidProgress() {
  rememberAndroidProgress(true)
}

fun clearPendingPanelVolumeByAndroid() {
  pendingPanelVolumeSteps = 0
}

fun invalidatePanelVolumeQueueByAndroid() {
  // Bumping the generation keeps late callbacks from an older queue from resetting steps queued
  // afterwards.
  panelVolumeQueueGeneration = panelVolumeQueueGeneration + 1
  pendingPanelVolumeSteps = 0
}

fun finishPanelVolumeCommandByAndroid(queueGeneration: Number, deviceId: String, succeeded: Boolean) {
  panelVolumeCommandInFlight = false
  val generationMatches = numberEquals(queueGeneration, panelVolumeQueueGeneration)
  val deviceMatches = deviceId == currentCastDeviceIdByAndroid()
  // Only a failure for the current generation and device discards queued steps; the in-flight flag
  // is always released.
  if (!succeeded && generationMatches && deviceMatches) {
    pendingPanelVolumeSteps = 0
  }
  if (!panelVisibleByAndroid) {
    return
  }
  drainPendingPanelVolumeByAndroid()
}

fun drainPendingPanelVolumeByAndroid() {
  if (!panelVisibleByAndroid || panelVolumeCommandInFlight || numberEquals(pendingPanelVolumeSteps, 0) || panelDeviceSelectionInFlight || stateValue == "connecting") {
    return
  }
  // Steps stay queued while the volume is unknown, and draining resumes once it is synchronised.
  if (!volumeKnownValue) {
    synchronizeVolumeByAndroid()
    return
  }
  val steps = pendingPanelVolumeSteps
  pendingPanelVolumeSteps = 0
  // Each step is 0.01, clamped to [0, 1]. Example: volume 0.5 with -3 steps gives 0.47.
  val nextVolume = if (steps > 0) clampPanelNumber(volumeValue + ((0.01 as Number) * steps), 0, 1) else clampPanelNumber(volumeValue - ((0.01 as Number) * (-steps)), 0, 1)
  // When clamping leaves the volume unchanged, the steps are dropped and no command is sent.
  if (numberEquals(nextVolume, volumeValue)) {
    return
  }
  // Generation and device are captured before the asynchronous call so the callback can tell
  // whether its result still applies.
  val queueGeneration = panelVolumeQueueGeneration
  val deviceId = currentCastDeviceIdByAndroid()
  panelVolumeCommandInFlight = true
  setCastVolumeByAndroid(SetCastVolumeOptions(volume = nextVolume, success = { _ ->
        finishPanelVolumeCommandByAndroid(queueGeneration, deviceId, true)
      }, fail = { _: CastFail ->
        finishPanelVolumeCommandByAndroid(queueGeneration, deviceId, false)
      }))
}
