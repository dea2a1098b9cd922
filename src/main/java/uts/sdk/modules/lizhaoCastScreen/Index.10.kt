package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus

var debugEnabled: Boolean = false
var initialized: Boolean = false
lateinit var stateValue: String
var currentDevice: CastDevice? = null
var currentMedia: CastMediaSource? = null
lateinit var currentTimeValue: Number
lateinit var durationValue: Number
lateinit var volumeValue: Number
lateinit var lastNonZeroVolumeValue: Number
var volumeKnownValue: Boolean = false
lateinit var playbackRateValue: Number
var discovering: Boolean = false
lateinit var eventMap: Map<String, UTSArray<(CastEvent) -> Unit>>
var platformEventHandler: ((CastEvent) -> Unit)? = null
var lastError: CastFailImpl? = null
var panelVisibleByAndroid: Boolean = false
var panelSwitchInFlight: Boolean = false
var panelMediaStarting: Boolean = false
lateinit var panelSwitchGeneration: Number
lateinit var panelPendingEpisodeIndex: Number
var minimalConnectionFirstActiveByAndroid: Boolean = false
var minimalConnectionFirstOwnsDiscoveryByAndroid: Boolean = false
var minimalConnectionFirstDiscoveryStartPendingByAndroid: Boolean = false
var activePanelOptions: CastPanelOptions? = null

fun handlePanelAction(options: CastPanelOptions?, jsonText: String): Unit {
  try {
    val parsed = JSON.parse(jsonText)
    if (parsed is UTSJSONObject) {
      val json = parsed
      var action = jsonString(json["action"])
      if (action == "refresh") {
        emit("customAction", _uO("action" to "refresh", "source" to "builtinPanel"))
        // While the minimal connection-first flow is active, it takes ownership of this discovery
        // so "hide" can later stop it. The pending flag covers the start call itself.
        if (minimalConnectionFirstActiveByAndroid) {
          minimalConnectionFirstOwnsDiscoveryByAndroid = true
          minimalConnectionFirstDiscoveryStartPendingByAndroid = true
        }
        startDiscoveryByAndroid(createInternalStartDiscoveryOptions(12000, true))
        minimalConnectionFirstDiscoveryStartPendingByAndroid = false
        // If discovery did not actually start, ownership is dropped so "hide" will not stop a
        // discovery it never began.
        if (!discovering) {
          minimalConnectionFirstOwnsDiscoveryByAndroid = false
        }
        return
      }
      if (action == "selectDevice") {
        val deviceId = jsonString(json["deviceId"])
        emit("customAction", _uO("action" to "selectDevice", "deviceId" to deviceId, "source" to "builtinPanel"))
        if (deviceId != "") {
          requestPanelDeviceSelectionByAndroid(deviceId)
        }
        return
      }
      if (action == "customAction") {
        emit("customAction", _uO("action" to "customAction", "source" to "builtinPanel"))
        return
      }
      if (action == "panelAction") {
        emit("customAction", _uO("action" to "panelAction", "actionId" to jsonString(json["actionId"]), "kind" to jsonString(json["kind"], "custom"), "value" to jsonString(json["value"]), "source" to "builtinPanel", "state" to stateValue, "device" to currentDevice, "media" to currentMedia))
        return
      }
      if (action == "toggleTheme") {
        val current = ensureActivePanelOptions()
        current.theme = nextPanelTheme(current.theme ?: "dark")
        emit("customAction", _uO("action" to "themeChange", "theme" to current.theme!!, "source" to "builtinPanel"))
        refreshBuiltinPanelSnapshot()
        return
      }
      if (action == "selectEpisode" || action == "nextEpisode" || action == "previousEpisode" || action == "startSelectedMedia" || action == "selectQuality") {
        handlePanelMediaAction(action, json)
        return
      }
      if (action == "setPlaybackRate") {
        val targetRate = jsonNumber(json, "rate", playbackRateValue)
        setCastPlaybackRateByAndroid(SetCastPlaybackRateOptions(rate = targetRate, success = { _ ->
          refreshBuiltinPanelSnapshot()
        }, fail = { _ ->
          refreshBuiltinPanelSnapshot()
        }))
        return
      }
      if (action == "toggleDanmaku") {
        val target = activePanelOptions ?: options
        val handler = target?.onDanmakuToggle
        // Falls back to the options passed with this event only when no panel is active. An
        // unsupported toggle is reported with supported=false and the flag is left unchanged.
        if (target == null || target.danmakuSupported != true || handler == null) {
          emit("customAction", _uO("action" to "toggleDanmaku", "supported" to false, "source" to "builtinPanel"))
          refreshBuiltinPanelSnapshot()
          return
        }
        val enabled = jsonBoolean(json, "enabled", target.danmakuEnabled == true)
        // Makes success and fail one-shot: whichever the handler calls first wins, and later
        // calls, including fail after a throw that follows success, are ignored.
        var handled = false
        val success = { ->
          if (!handled) {
            handled = true
            // Applies the toggle only if the same options object is still the active panel, so a
            // confirmation arriving after hide or a panel swap changes nothing.
            if (activePanelOptions == target) {
              target.danmakuEnabled = enabled
              emit("customAction", _uO("action" to "toggleDanmaku", "enabled" to enabled, "confirmed" to true, "source" to "builtinPanel"))
              refreshBuiltinPanelSnapshot()
            }
          }
        }
        val fail = { failMessage: Any? ->
          if (!handled) {
            handled = true
            val message = jsonString(failMessage, "")
            val value = CastFailImpl(code = 9030009, message = if (message.length > 0) message else "业务未确认弹幕切换")
            lastError = value
            emit("error", value)
            refreshBuiltinPanelSnapshot()
          }
        }
        try {
          handler(enabled, success, fail)
        }
        catch (error: Throwable) {
          fail("弹幕切换回调异常：" + jsonString(error, "未知错误"))
        }
        return
      }
      if (action == "togglePlayback") {
        // A pending replacement media always wins over pause/resume. Any state other than paused
        // or stopped, such as playing, leads to pause.
        val replacementMedia = panelReplacementMediaByAndroid(options)
        if (replacementMedia != null) {
          startPanelMediaByAndroid(replacementMedia)
          return
        }
        if (stateValue == "paused") {
          resumeCastByAndroid(null)
          return
        }
        if (stateValue == "stopped") {
          if (currentMedia != null) {
            startPanelMediaByAndroid(currentMedia!!)
          } else {
            handlePanelMediaAction("startSelectedMedia", json)
          }
          return
        }
        pauseCastByAndroid(null)
        return
      }
      if (action == "toggleStop") {
        val replacementMedia = panelReplacementMediaByAndroid(options)
        if (replacementMedia != null) {
          startPanelMediaByAndroid(replacementMedia)
          return
        }
        if (stateValue == "stopped") {
          if (currentMedia != null) {
            startPanelMediaByAndroid(currentMedia!!)
          } else {
            handlePanelMediaAction("startSelectedMedia", json)
          }
          return
        }
        stopCastByAndroid(null)
        return
      }
      if (action == "pause") {
        pauseCastByAndroid(null)
        return
      }
      if (action == "resume") {
        resumeCastByAndroid(null)
        return
      }
      if (action == "seekBackward") {
        // Minimal panels skip 10 s, others 15 s. For example, at 5 s with a 100 s duration,
        // seeking back gives clamp(-10, 0, 100) = 0.
        val skipSeconds = if (normalizedPanelStyleByAndroid(activePanelOptions) == "minimal") 10 else 15
        seekCastByAndroid(createInternalSeekOptions(position = clampPanelNumber(currentTimeValue - skipSeconds, 0, if (durationValue > 0) {
          durationValue
        } else {
          currentTimeValue
        })))
        return
      }
      if (action == "seekForward") {
        val skipSeconds = if (normalizedPanelStyleByAndroid(activePanelOptions) == "minimal") 10 else 15
        // With an unknown duration (0), the upper bound equals the target, so only the lower bound
        // of 0 applies.
        seekCastByAndroid(createInternalSeekOptions(position = clampPanelNumber(currentTimeValue + skipSeconds, 0, if (durationValue > 0) {
          durationValue
        } else {
          currentTimeValue + skipSeconds
        })))
        return
      }
      if (action == "seekTo") {
        val targetPosition = jsonNumber(json, "position", currentTimeValue)
        val targetDuration = jsonNumber(json, "duration", durationValue)
        // A positive duration from the payload replaces the stored one before the bound is chosen.
        if (targetDuration > 0) {
          durationValue = targetDuration
        }
        // With no known duration, the bound is the larger of target and current time, so the
        // target is never capped from above.
        val upperBound = if (durationValue > 0) {
          durationValue
        } else if (targetPosition > currentTimeValue) {
          targetPosition
        } else {
          currentTimeValue
        }
        seekCastByAndroid(createInternalSeekOptions(position = clampPanelNumber(targetPosition, 0, upperBound)))
        return
      }
      if (action == "physicalVolumeChanged") {
        val rawVolume = json["volume"]
        if (jsonBoolean(json, "volumeKnown", false) && rawVolume != null) {
          val nextVolume = parseFloat(jsonString(rawVolume))
          // Range is checked before clamping, so out-of-range input such as 1.5 resets to unknown
          // instead of being clamped to 1.
          if (!isNaN(nextVolume) && nextVolume >= 0 && nextVolume <= 1) {
            volumeValue = clampPanelNumber(nextVolume, 0, 1)
            volumeKnownValue = true
            // Only nonzero levels are remembered, so setting the volume to 0 keeps the previous
            // audible level.
            if (volumeValue > 0) {
              lastNonZeroVolumeValue = volumeValue
            }
            emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to true, "source" to "androidPhysicalVolume"))
            refreshBuiltinPanelVolumeSnapshot()
            return
          }
        }
        // Missing, unknown or out-of-range volume resets to an unknown state
        volumeValue = 0
        volumeKnownValue = false
        emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to false, "source" to "androidPhysicalVolumeInvalid"))
        refreshBuiltinPanelVolumeSnapshot()
        return
      }
      if (action == "physicalVolumeFailed") {
        val knownFromPayload = jsonBoolean(json, "volumeKnown", false)
        val rawVolume = json["volume"]
        // A missing volume becomes -1, which fails the range check and marks the volume as
        // unknown.
        val nextVolume: Number = if (rawVolume == null) -1 else parseFloat(jsonString(rawVolume))
        // Known only if the payload says so and the value is a number in [0, 1]. Otherwise volume
        // is stored as 0.
        volumeKnownValue = knownFromPayload && !isNaN(nextVolume) && nextVolume >= 0 && nextVolume <= 1
        volumeValue = if (volumeKnownValue) nextVolume else 0
        if (volumeKnownValue && volumeValue > 0) {
          lastNonZeroVolumeValue = volumeValue
        }
        emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to volumeKnownValue, "source" to "androidPhysicalVolumeFailed"))
        refreshBuiltinPanelVolumeSnapshot()
        val reason = jsonString(json["message"], "物理音量控制失败")
        log("物理音量键控制失败：" + reason)
        emit("customAction", _uO("action" to "physicalVolumeFailed", "source" to "builtinPanel", "message" to reason))
        return
      }
      if (action == "volumeDown") {
        queuePanelVolumeStepByAndroid(-1)
        return
      }
      if (action == "volumeUp") {
        queuePanelVolumeStepByAndroid(1)
        return
      }
      if (action == "toggleMute") {
        toggleMuteByAndroid()
        return
      }
      if (action == "stop") {
        stopCastByAndroid(null)
        return
      }
      if (action == "disconnect") {
        disconnectDeviceByAndroid(createInternalDisconnectOptions(force = true))
        return
      }
      if (action == "hide") {
        panelVisibleByAndroid = false
        // Read before the ownership flag is cleared. Only a discovery started by the panel flow
        // and still running is stopped.
        val releaseDiscovery = minimalConnectionFirstOwnsDiscoveryByAndroid && discovering
        minimalConnectionFirstOwnsDiscoveryByAndroid = false
        minimalConnectionFirstActiveByAndroid = false
        if (releaseDiscovery) {
          stopDiscoveryByAndroid(null)
        }
        invalidatePanelDeviceSelectionByAndroid()
        invalidatePanelVolumeQueueByAndroid()
        activePanelOptions = null
        // Incremented so it no longer matches any value taken before the panel was hidden.
        panelSwitchGeneration = panelSwitchGeneration + 1
        panelPendingEpisodeIndex = -1
        panelSwitchInFlight = false
        panelMediaStarting = false
        clearPanelQueuedEpisodeByAndroid()
        emit("panelHide", _uO("hidden" to true, "source" to "builtinPanel"))
        return
      }
    }
  } catch (error: Throwable) {
    val reason = jsonString(error, "未知错误")
    log("解析内置面板事件失败：" + reason)
    emit("customAction", _uO("action" to "panelActionParseError", "source" to "builtinPanel", "details" to reason))
    refreshBuiltinPanelSnapshot()
  }
}

fun registerCastPlatformEventHandlerByAndroid(handler: (CastEvent) -> Unit): Unit {
  platformEventHandler = handler
}

fun onCastEvent(eventName: String?, callback: ((CastEvent) -> Unit)?): Unit {
  if (eventName != null && callback != null) {
    // Null name or callback is ignored. A callback registered twice is stored twice and will be
    // invoked twice.
    var callbacks = eventMap[eventName]
    if (callbacks == null) {
      callbacks = UTSArray<(CastEvent) -> Unit>()
    }
    callbacks!!.push(callback)
    eventMap.set(eventName, callbacks!!)
  }
}

fun offCastEvent(eventName: String?, callback: ((CastEvent) -> Unit)?): Unit {
  if (eventName == null) {
    return
  }
  // A null callback removes every listener for this event.
  if (callback == null) {
    eventMap.delete(eventName)
    return
  }
  val callbacks = eventMap[eventName]
  if (callbacks == null) {
    return
  }
  // Removes every copy of the callback, not only the first.
  eventMap.set(eventName, callbacks.filter({ item_ ->
    item_ != callback
  }))
}

fun initCastByAndroid(options: InitCastOptions): Unit {
  debugEnabled = options.debug == true
  initialized = true
  // Pending panel and volume work is invalidated and volume state reset before the state becomes
  // idle and "ready" is emitted.
  invalidatePanelVolumeQueueByAndroid()
  invalidateVolumeRequestsByAndroid()
  resetVolumeStateByAndroid()
  clearTransientDiscoveryError()
  stateValue = "idle"
  emit("ready", capabilities())
  okWithCallbacks(options.success, options.complete, _uO("initialized" to true, "capabilities" to capabilities()))
  // Discovery starts only after the success callbacks have run, clearing earlier results first.
  if (options.autoStartDiscovery == true) {
    startDiscoveryByAndroid(createInternalStartDiscoveryOptions(timeoutMs = options.discoveryTimeoutMs, clearBeforeStart = true))
  }
}

fun getCastCapabilitiesByAndroid(options: GetCastCapabilitiesOptions?): CastCapabilities {
  val result = capabilities()
  // Options may be null. The result is still returned.
  okWithCallbacks(options?.success, options?.complete, result)
  return result
}
