package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase

private var activePanelOptions: CastPanelOptions? = null
private var androidMuteTogglePending = false
private var currentDevice: CastDevice? = null
private var currentMedia: CastMediaSource? = null
private var panelDeviceSelectionInFlight = false
private var panelPlaybackCompleted = false
private var panelSwitchInFlight = false
private var panelVisibleByAndroid = false
private var progressPollInFlight = false
private var volumeKnownValue = false
private var stateValue: String = "idle"
private var currentTimeValue: Number = 0.0
private var durationValue: Number = 0.0
private var volumeValue: Number = 0.8
private var lastNonZeroVolumeValue: Number = 0.8
private var playbackRateValue: Number = 1.0
private var panelConfirmedEpisodeIndex: Number = -1
private var panelSwitchGeneration: Number = 0.0
private var panelManualStopGeneration: Number = -1.0
private var lastConsumedPlaybackEndToken: Number = 0.0
private var panelLastConfirmedProgress: Number = 0.0
private var progressPollTimer: Number = 0.0
private var progressPollGeneration: Number = 0.0
private var volumeRequestGeneration: Number = 0.0
private var volumeSyncInFlightGeneration: Number = -1.0
private var pendingPanelVolumeSteps: Number = 0.0
private val progressPollIntervalMs: Number = 1500

fun synchronizeVolumeByAndroid() {
  val deviceId = currentCastDeviceIdByAndroid()
  if (deviceId == "") {
    return
  }
  val generation = volumeRequestGeneration
  // Only one synchronization runs per volume request generation; a repeat call while that read is
  // outstanding is ignored.
  if (numberEquals(volumeSyncInFlightGeneration, generation)) {
    return
  }
  volumeSyncInFlightGeneration = generation
  val accepted = CastScreenNative.synchronizeVolume(
    success@{ resultJson ->
      if (numberEquals(volumeSyncInFlightGeneration, generation)) {
        volumeSyncInFlightGeneration = -1
      }
      // A reply for an older generation or a different device must not overwrite volume state or
      // run the deferred mute toggle.
      if (!isCurrentVolumeRequestByAndroid(generation, deviceId)) {
        return@success
      }
      try {
        val parsed = JSON.parse(resultJson)
        val o = parsed as? UTSJSONObject ?: throw UTSError("同步音量结果不是 JSON 对象")
        if (!jsonBoolean(o, "volumeKnown", false)) {
          throw UTSError("同步音量结果未确认可信")
        }
        val volumeRaw = o["volume"] ?: throw UTSError("同步音量结果缺少 volume")
        val volume = parseFloat(jsonString(volumeRaw))
        if (isNaN(volume) || volume < 0 || volume > 1) {
          throw UTSError("同步音量结果超出 0 到 1")
        }
        volumeValue = volume
        volumeKnownValue = true
        if (volume > 0) {
          lastNonZeroVolumeValue = volumeValue
        }
        emit(
          "volumeChange",
          _uO(
            "volume" to volumeValue,
            "volumeKnown" to true,
            "source" to "androidGetVolume"
          )
        )
        refreshBuiltinPanelVolumeSnapshot()
        // A mute toggle requested while the volume was unknown runs here, once the real volume is
        // confirmed. Otherwise any queued panel steps are applied to the fresh baseline.
        if (androidMuteTogglePending) {
          androidMuteTogglePending = false
          toggleMuteByAndroid()
        } else {
          drainPendingPanelVolumeByAndroid()
        }
      } catch (e: Throwable) {
        androidMuteTogglePending = false
        clearPendingPanelVolumeByAndroid()
        log("解析电视端真实音量失败：" + jsonString(e, "未知错误"))
      }
    },
    fail@{ errorCode, message ->
      if (numberEquals(volumeSyncInFlightGeneration, generation)) {
        volumeSyncInFlightGeneration = -1
      }
      if (!isCurrentVolumeRequestByAndroid(generation, deviceId)) {
        return@fail
      }
      androidMuteTogglePending = false
      // Drop queued relative steps instead of applying them to a stale baseline.
      clearPendingPanelVolumeByAndroid()
      log("同步电视端真实音量失败：" + errorCode.toString(10) + " " + message)
    }
  )
  // When the native call is refused, release the marker and drop the pending toggle and steps so a
  // later request can start a new read.
  if (!accepted && numberEquals(volumeSyncInFlightGeneration, generation)) {
    volumeSyncInFlightGeneration = -1
    androidMuteTogglePending = false
    clearPendingPanelVolumeByAndroid()
  }
}

fun toggleMuteByAndroid() {
  if (currentDevice == null) {
    return
  }
  // A read can fail or be superseded after local mute state was cleared. In that
  // case the cached value must never be mistaken for the device's real volume.
  if (!volumeKnownValue) {
    androidMuteTogglePending = true
    synchronizeVolumeByAndroid()
    return
  }
  // With no remembered non-zero level, unmuting restores full volume (1).
  val fallbackRestore: Number = if (lastNonZeroVolumeValue > 0) lastNonZeroVolumeValue else 1
  val restoreMuted = volumeValue > 0
  // The restore level is clamped to at least 0.01 so that unmuting never sends 0.
  val nextVolume: Number = if (restoreMuted) 0 else clampPanelNumber(fallbackRestore, 0.01, 1)
  androidMuteTogglePending = false
  setCastVolumeByAndroid(SetCastVolumeOptions(nextVolume))
}

fun queuePanelVolumeStepByAndroid(step: Number) {
  if (!panelVisibleByAndroid || panelDeviceSelectionInFlight || stateValue == "connecting") {
    return
  }
  // Accumulated steps are capped at ±20; for example 18 + 5 queues 20.
  pendingPanelVolumeSteps = clampPanelNumber(pendingPanelVolumeSteps + step, -20, 20)
  drainPendingPanelVolumeByAndroid()
}

fun syncSessionSnapshotFromJson(jsonText: String) {
  try {
    val obj = JSON.parse(jsonText)
    if (obj is UTSJSONObject) {
      val o = obj
      val state = jsonString(o["state"], stateValue)
      // Unknown state strings are ignored, so the previous state is kept.
      when (state) {
        "stopped" -> stateValue = state
        "paused" -> stateValue = state
        "connecting" -> stateValue = state
        "connected" -> stateValue = state
        "discovering" -> stateValue = state
        "idle" -> stateValue = state
        "error" -> stateValue = state
        "casting" -> stateValue = state
        else -> {}
      }
      currentTimeValue = jsonNumber(o, "currentTime", currentTimeValue)
      val snapshotDuration = jsonNumber(o, "duration", durationValue)
      // A positive reported duration wins. Otherwise the media's own duration fills in, but only
      // while nothing positive is known yet.
      if (snapshotDuration > 0) {
        durationValue = snapshotDuration
      } else if (durationValue <= 0 && currentMedia != null) {
        val knownDuration: Number = currentMedia?.duration ?: 0
        if (knownDuration > 0) {
          durationValue = knownDuration
        }
      }
      volumeKnownValue = jsonBoolean(o, "volumeKnown", false)
      // An unconfirmed volume is stored as 0, never as the previous cached value.
      volumeValue = if (volumeKnownValue) clampPanelNumber(jsonNumber(o, "volume", volumeValue), 0, 1) else 0
      if (volumeKnownValue && volumeValue > 0) {
        lastNonZeroVolumeValue = volumeValue
      }
      playbackRateValue = normalizedPlaybackRateByAndroid(jsonNumber(o, "playbackRate", playbackRateValue))
      val deviceObj = o["currentDevice"]
      if (deviceObj is UTSJSONObject) {
        val device = deviceFromJson(JSON.stringify(deviceObj))
        if (device != null) {
          currentDevice = device
        }
      }
    }
  } catch (e: Throwable) {
    log("同步会话进度快照失败：" + e.toString())
  }
}

fun syncProgressSnapshotFromJson(jsonText: String, acceptVolumeSnapshot: Boolean): Boolean {
  try {
    val obj = JSON.parse(jsonText)
    // A reply that is not an object, or one without position support, changes nothing and returns
    // false.
    val o = obj as? UTSJSONObject ?: return false

    if (!jsonBoolean(o, "positionSupported", false)) {
      return false
    }

    var nextCurrentTime = jsonNumber(o, "currentTime", currentTimeValue)
    val nextDuration = jsonNumber(o, "duration", durationValue)
    // Reported time is clamped to the known duration; with duration 120, a report of 130 becomes
    // 120. With no duration, only negatives are raised to 0.
    val effectiveDuration = if (nextDuration > 0) nextDuration else durationValue
    if (effectiveDuration > 0) {
      nextCurrentTime = clampPanelNumber(nextCurrentTime, 0, effectiveDuration)
    } else if (nextCurrentTime < 0) {
      nextCurrentTime = 0
    }
    currentTimeValue = nextCurrentTime
    if (nextDuration > 0) {
      durationValue = nextDuration
    }
    // This high-water mark only rises here, so a brief backward report cannot undo end-of-media
    // detection.
    if (currentTimeValue > panelLastConfirmedProgress) {
      panelLastConfirmedProgress = currentTimeValue
    }

    // Volume from a poll is skipped when a newer volume request or a device change happened after
    // the poll started.
    if (acceptVolumeSnapshot) {
      volumeKnownValue = jsonBoolean(o, "volumeKnown", false)
      volumeValue = if (volumeKnownValue) clampPanelNumber(jsonNumber(o, "volume", volumeValue), 0, 1) else 0
      if (volumeKnownValue && volumeValue > 0) {
        lastNonZeroVolumeValue = volumeValue
      }
    }
    playbackRateValue = normalizedPlaybackRateByAndroid(jsonNumber(o, "playbackRate", playbackRateValue))
    return true
  } catch (e: Throwable) {
    log("同步电视端真实进度失败：" + e.toString())
    return false
  }
}

fun transportStateFromSessionJson(jsonText: String): String {
  try {
    val obj = JSON.parse(jsonText)
    val o = obj as? UTSJSONObject ?: return ""
    // Upper-cased so the "STOPPED" comparison does not depend on the device's letter case.
    return jsonString(o["transportState"]).toUpperCase()
  } catch (e: Throwable) {
    return ""
  }
}

fun shouldAutoAdvanceDlnaByAndroid(transportState: String): Boolean {
  if (transportState != "STOPPED" || stateValue != "casting") {
    return false
  }
  if (panelSwitchInFlight || panelPlaybackCompleted) {
    return false
  }
  if (numberEquals(panelManualStopGeneration, panelSwitchGeneration)) {
    return false
  }
  if (durationValue <= 0) {
    return false
  }
  // A manual stop suppresses one exact switch generation. Automatic completion
  // only needs the real device progress to reach the end of the known media.
  val endMinusThree = durationValue - 3
  val ninetyFivePercent = durationValue * 0.95
  // The threshold is the later of 95% and end minus 3 s. At 100 s that is 97 (not 95); at 40 s it
  // is 38 (not 37).
  val threshold = if (endMinusThree <= ninetyFivePercent) ninetyFivePercent else endMinusThree
  return panelLastConfirmedProgress >= threshold
}

fun consumeNaturalEndByAndroid() {
  // A natural end is consumed at most once until this flag is cleared.
  if (panelPlaybackCompleted) {
    return
  }
  lastConsumedPlaybackEndToken = lastConsumedPlaybackEndToken + 1
  panelPlaybackCompleted = true
  // Polling stops first so a late poll cannot trigger a second auto-advance.
  stopProgressPollingByAndroid()
  if (durationValue > 0) {
    currentTimeValue = durationValue
  }
  rememberAndroidProgress(true)
  val episodeCount: Number = activePanelOptions?.episodes?.length ?: 0
  val nextIndex = panelConfirmedEpisodeIndex + 1
  // With no confirmed episode (-1) the next index is 0, so auto-next starts the first episode.
  if (nextIndex >= 0 && nextIndex < episodeCount) {
    requestPanelEpisodeSwitchByAndroid(nextIndex, "auto-next", null)
    return
  }
  stateValue = "stopped"
  emit("stateChange", sessionState())
  refreshBuiltinPanelSnapshot()
}

fun syncSessionSnapshot() {
  val jsonText = CastScreenNative.getSessionSnapshot()
  syncSessionSnapshotFromJson(jsonText)
}

fun stopProgressPollingByAndroid() {
  // Bumping the generation makes any outstanding poll reply or timer callback ignore itself.
  progressPollGeneration = progressPollGeneration + 1
  progressPollInFlight = false
  if (!numberEquals(progressPollTimer, 0)) {
    clearTimeout(progressPollTimer)
    progressPollTimer = 0
  }
}

fun scheduleProgressPollingByAndroid(generation: Number) {
  if (!numberEquals(generation, progressPollGeneration) || stateValue != "casting") {
    return
  }
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) {
    return
  }
  // Only one timer is kept pending at a time.
  if (!numberEquals(progressPollTimer, 0)) {
    clearTimeout(progressPollTimer)
  }
  progressPollTimer = setTimeout(
    {
      // The timer value is reset to 0 first, because 0 marks "no timer pending" for
      // stopProgressPollingByAndroid.
      progressPollTimer = 0
      pollProgressSnapshotByAndroid(generation)
    },
    progressPollIntervalMs
  )
}

fun pollProgressSnapshotByAndroid(generation: Number) {
  if (!numberEquals(generation, progressPollGeneration) || stateValue != "casting") {
    return
  }
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) {
    return
  }
  // Polls never overlap; while one is outstanding, the next check is just rescheduled.
  if (progressPollInFlight) {
    scheduleProgressPollingByAndroid(generation)
    return
  }
  progressPollInFlight = true
  val deviceId = currentCastDeviceIdByAndroid()
  // The volume generation is captured now so a volume change during the request can be detected in
  // the reply.
  val generationAtRequest = volumeRequestGeneration
  CastScreenNative.getSessionSnapshotAsync(
    success@{ resultJson ->
      if (!numberEquals(generation, progressPollGeneration)) {
        return@success
      }
      progressPollInFlight = false
      // This is read before syncing so the panel refresh knows whether the duration has just
      // become known.
      val durationWasUnknown = durationValue <= 0
      val transportState = transportStateFromSessionJson(resultJson)
      val acceptVolumeSnapshot =
        isCurrentVolumeRequestByAndroid(generationAtRequest, deviceId)
      if (syncProgressSnapshotFromJson(resultJson, acceptVolumeSnapshot)) {
        emit(
          "progress",
          _uO(
            "currentTime" to currentTimeValue,
            "duration" to durationValue,
            "source" to "androidGetPositionInfo"
          )
        )
        rememberAndroidProgress()
        refreshBuiltinPanelProgressSnapshot(durationWasUnknown)
        refreshBuiltinPanelVolumeSnapshot()
      }
      // Auto-advance ends this polling loop; every other outcome schedules the next poll.
      if (shouldAutoAdvanceDlnaByAndroid(transportState)) {
        consumeNaturalEndByAndroid()
      } else {
        scheduleProgressPollingByAndroid(generation)
      }
    },
    fail@{ errorCode, message ->
      if (!numberEquals(generation, progressPollGeneration)) {
        return@fail
      }
      progressPollInFlight = false
      log("轮询电视端投屏进度失败：" + errorCode.toString(10) + " " + message)
      // A failed poll keeps the loop alive and does not stop polling.
      scheduleProgressPollingByAndroid(generation)
    }
  )
}

fun startProgressPollingByAndroid() {
  // Stopping first bumps the generation, and the increment below bumps it again, so no callback
  // from an earlier loop can match.
  stopProgressPollingByAndroid()
  if (stateValue != "casting") {
    return
  }
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) {
    return
  }
  progressPollGeneration += 1
  pollProgressSnapshotByAndroid(progressPollGeneration)
}

fun syncProgressOnceByAndroid(forceRemember: Boolean = false) {
  if (isImageMediaSource(currentMedia)) {
    return
  }
  // The reply is dropped if polling was started or stopped in the meantime. A failure is only
  // logged.
  val generation = progressPollGeneration
  val deviceId = currentCastDeviceIdByAndroid()
  val generationAtRequest = volumeRequestGeneration
  CastScreenNative.getSessionSnapshotAsync(
    success@{ resultJson ->
      if (!numberEquals(generation, progressPollGeneration)) {
        return@success
      }
      val durationWasUnknown = durationValue <= 0
      val acceptVolumeSnapshot =
        isCurrentVolumeRequestByAndroid(generationAtRequest, deviceId)
      if (syncProgressSnapshotFromJson(resultJson, acceptVolumeSnapshot)) {
        emit(
          "progress",
          _uO(
            "currentTime" to currentTimeValue,
            "duration" to durationValue,
            "source" to "androidGetPositionInfoOnce"
          )
        )
        rememberAndroidProgress(forceRemember)
        refreshBuiltinPanelProgressSnapshot(durationWasUnknown)
        refreshBuiltinPanelVolumeSnapshot()
      }
    },
    { errorCode, message ->
      log("同步一次电视端投屏进度失败：" + errorCode.toString(10) + " " + message)
    }
  )
}
