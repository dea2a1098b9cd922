package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.*

var activePanelOptions: CastPanelOptions? = null
var panelVisibleByAndroid = false
var panelSwitchInFlight = false
var panelMediaStarting = false
/**
 * -1 means no episode switch is pending.
 */
var panelPendingEpisodeIndex: Number = -1
var panelConfirmedEpisodeIndex: Number = -1
var panelPlaybackCompleted = false
var minimalConnectionFirstActiveByAndroid = false
var minimalConnectionFirstOwnsDiscoveryByAndroid = false
var minimalConnectionFirstDiscoveryStartPendingByAndroid = false

var discovering = false
var devices: UTSArray<CastDevice> = utsArrayOf<CastDevice>()
var currentDevice: CastDevice? = null
var currentMedia: CastMediaSource? = null
var stateValue = "idle"
var currentTimeValue: Number = 0
var durationValue: Number = 0
var volumeValue: Number = 1
var volumeKnownValue = false
var playbackRateValue: Number = 1
var mutedValue = false

fun panelOptionsToJson(options: CastPanelOptions?): String {
  var requestedMediaSource = panelRequestedMediaByAndroid(options)
  var replacementMediaSource = panelReplacementMediaByAndroid(options)
  var effectiveMediaSource = requestedMediaSource ?: currentMedia
  val episodesList = options?.episodes ?: utsArrayOf<CastPanelMediaItem>()
  // When a replacement media is requested, the live media is hidden: hasCurrentMedia becomes false
  // and currentTime comes from the options instead of live progress.
  val mediaSource = if (replacementMediaSource != null) null else currentMedia
  val currentTitle = options?.mediaTitle ?: effectiveMediaSource?.title ?: "投屏媒体"
  val currentTimeSeconds: Number = if (mediaSource != null) currentTimeValue else options?.currentTime ?: 0
  val durationSeconds = resolvePanelDurationByAndroid(options, mediaSource, effectiveMediaSource)
  val panelStyle = normalizedPanelStyleByAndroid(options)
  val hasDanmakuControl = options != null && options.danmakuSupported == true && options.onDanmakuToggle != null
  val playbackRateSupport = playbackRateSupportByAndroid(options)
  val playbackRateDisabledText = playbackRateDisabledTextByAndroid(options, playbackRateSupport)
  // A confirmed episode index of 0 or more overrides the one in the options; -1 means none is
  // confirmed.
  val payload: UTSJSONObject = _uO(
    "useBuiltinUI" to (options?.useBuiltinUI != false),
    "panelStyle" to panelStyle,
    "theme" to (options?.theme ?: "dark"),
    "appearance" to serializePanelAppearanceByAndroid(options),
    "title" to (options?.title ?: "选择投屏设备"),
    "subtitle" to (options?.subtitle ?: "自动搜索同一 Wi-Fi 下的电视、盒子或投屏器"),
    "state" to stateValue,
    "searching" to discovering,
    "connectionFirstActive" to minimalConnectionFirstActiveByAndroid,
    "mediaStarting" to (panelMediaStarting || panelSwitchInFlight),
    "hasCurrentDevice" to (currentDevice != null),
    "hasCurrentMedia" to (mediaSource != null),
    "currentDevice" to currentDevice,
    "currentMedia" to mediaSource,
    "media" to effectiveMediaSource,
    "mediaTitle" to currentTitle,
    "mediaSubtitle" to (options?.mediaSubtitle ?: ""),
    "currentEpisodeIndex" to
      (if (panelConfirmedEpisodeIndex >= 0) panelConfirmedEpisodeIndex else options?.currentEpisodeIndex ?: 0),
    "pendingEpisodeIndex" to panelPendingEpisodeIndex,
    "playbackCompleted" to panelPlaybackCompleted,
    "episodes" to episodesList,
    "episodesPayloadJson" to JSON.stringify(episodesList),
    "currentQuality" to panelCurrentQualityByAndroid(options),
    "qualities" to (options?.qualities ?: utsArrayOf<CastPanelQualityItem>()),
    "showThemeToggle" to (if (panelStyle == "minimal") (options == null) || options.showThemeToggle != false else options?.showThemeToggle != false),
    "showEpisodeControls" to (options?.showEpisodeControls != false),
    "showQualityControls" to (options?.showQualityControls != false),
    "playbackRates" to normalizedPanelPlaybackRatesByAndroid(options),
    "playbackRate" to playbackRateValue,
    "showPlaybackRate" to (options?.showPlaybackRate != false),
    "playbackRateLabel" to playbackRateLabelByAndroid(options),
    "playbackRateSupport" to playbackRateSupport,
    "playbackRateDetectingText" to (options?.playbackRateDetectingText ?: "检测中"),
    "playbackRateUnsupportedText" to (options?.playbackRateUnsupportedText ?: "不支持"),
    "playbackRateDisabledText" to playbackRateDisabledText,
    "minimalQuickActions" to serializePanelQuickActionsByAndroid(options),
    "danmakuSupported" to hasDanmakuControl,
    "danmakuEnabled" to (hasDanmakuControl && options?.danmakuEnabled == true),
    "currentTime" to currentTimeSeconds,
    "duration" to durationSeconds,
    "volume" to volumeValue,
    "volumeKnown" to volumeKnownValue,
    "deviceCount" to devices.length,
    "refreshText" to "扫描设备",
    "showRefresh" to (options?.showRefresh != false),
    "showCustomAction" to (options?.showCustomAction == true),
    "customActionText" to (options?.customActionText ?: "使用业务自定义界面")
  )
  return JSON.stringify(payload)
}

/**
 * This assumes minValue is not above maxValue; otherwise a value below minValue returns minValue.
 */
fun clampPanelNumber(value: Number, minValue: Number, maxValue: Number): Number {
  if (value < minValue) {
    return minValue
  }
  if (value > maxValue) {
    return maxValue
  }
  return value
}

fun refreshPanelEpisodeSwitchUiByAndroid(
  reason: String,
  phase: String,
  targetIndex: Number,
  message: String = ""
) {
  // Only an episode selection in the minimal style uses the lighter native episode refresh. Any
  // other case, or a false return from it, falls back to the full snapshot.
  if (
    reason == "selectEpisode" &&
    normalizedPanelStyleByAndroid(activePanelOptions) == "minimal" &&
    CastScreenNative.refreshMinimalCastPanelEpisodeState(
      panelOptionsToJson(activePanelOptions),
      phase,
      targetIndex.toDouble(),
      message
    )
  ) {
    return
  }
  refreshBuiltinPanelSnapshot()
}

fun clearPanelEpisodeSwitchUiByAndroid() {
  // Non-minimal styles get no refresh here. The full snapshot runs only when the minimal native
  // refresh returns false.
  if (
    normalizedPanelStyleByAndroid(activePanelOptions) == "minimal" &&
    !CastScreenNative.refreshMinimalCastPanelEpisodeState(
      panelOptionsToJson(activePanelOptions),
      "idle",
      -1.0,
      ""
    )
  ) {
    refreshBuiltinPanelSnapshot()
  }
}

fun refreshBuiltinPanelSnapshot() {
  // Devices are synced first, so deviceCount in the payload matches the list that is sent.
  syncDevicesFromNative()
  CastScreenNative.refreshCastPanel(panelOptionsToJson(activePanelOptions), JSON.stringify(devices))
}

fun scheduleMinimalPanelAutoDiscoveryByAndroid() {
  // Deferred with a zero timeout, so every condition is checked again when it runs; the panel may
  // have closed, a device may be connected, or discovery may already be running.
  setTimeout({
    if (!panelVisibleByAndroid || !minimalConnectionFirstActiveByAndroid) {
      return@setTimeout
    }
    val options = activePanelOptions ?: return@setTimeout
    if (
      normalizedPanelStyleByAndroid(options) != "minimal" ||
      currentDevice != null ||
      discovering
    ) {
      return@setTimeout
    }
    minimalConnectionFirstOwnsDiscoveryByAndroid = true
    minimalConnectionFirstDiscoveryStartPendingByAndroid = true
    // The pending flag is only true during this call. Ownership is dropped if the start did not
    // leave discovery running, so this flow never claims a scan it did not start.
    startDiscoveryByAndroid(createInternalStartDiscoveryOptions(12000, numberEquals(devices.length, 0)))
    minimalConnectionFirstDiscoveryStartPendingByAndroid = false
    if (!discovering) {
      minimalConnectionFirstOwnsDiscoveryByAndroid = false
    }
  }, 0)
}

fun refreshMinimalDiscoverySnapshotByAndroid() {
  syncDevicesFromNative()
  if (normalizedPanelStyleByAndroid(activePanelOptions) == "minimal") {
    CastScreenNative.refreshMinimalCastPanelDiscovery(panelOptionsToJson(activePanelOptions), JSON.stringify(devices))
    return
  }
  refreshBuiltinPanelSnapshot()
}

fun refreshBuiltinPanelProgressSnapshot(durationWasUnknown: Boolean = false) {
  // A zero or negative duration sends no progress update.
  if (durationValue <= 0) {
    return
  }
  // Once the duration becomes known, a full snapshot is sent so the panel gets the duration as
  // well as the progress.
  if (durationWasUnknown && durationValue > 0) {
    refreshBuiltinPanelSnapshot()
    return
  }
  CastScreenNative.refreshCastPanelProgress(currentTimeValue.toDouble(), durationValue.toDouble())
}

fun panelVolumeText(): String {
  if (!volumeKnownValue) {
    return "--%"
  }
  // Rounds half up after clamping to 0..1. For example, 0.634 gives 63.4 + 0.5 = 63.9, so "63%";
  // 1.2 gives "100%".
  val percent = clampPanelNumber(parseInt((clampPanelNumber(volumeValue, 0, 1) * 100 + 0.5).toString(10)), 0, 100).toString(10)
  return "$percent%"
}

fun refreshBuiltinPanelVolumeSnapshot() {
  CastScreenNative.refreshCastPanelVolume(panelVolumeText())
}

fun refreshBuiltinPanelPlaybackSnapshot() {
  // Any state other than paused or stopped, idle included, shows as casting.
  val stateText = if (stateValue == "paused") "已暂停" else if (stateValue == "stopped") "已停止" else "投屏中"
  val buttonText = if (stateValue == "paused") "播放" else if (stateValue == "stopped") "继续投屏" else "暂停"
  CastScreenNative.refreshCastPanelPlaybackState(stateText, buttonText)
}
