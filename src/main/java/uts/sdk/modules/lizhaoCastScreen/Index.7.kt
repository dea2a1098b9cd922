package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

/**
 * A blank or whitespace-only custom text falls back to the built-in label, chosen by the same
 * "unknown" check as the custom text.
 */
fun playbackRateDisabledTextByAndroid(options: CastPanelOptions?, support: String): String {
    val rawText = if (support == "unknown") options?.playbackRateDetectingText ?: "" else options?.playbackRateUnsupportedText ?: ""
    val text = rawText.trim()
    if (text.length > 0) return text
    return if (support == "unknown") "检测中" else "不支持"
}

fun serializePanelQuickActionsByAndroid(options: CastPanelOptions?): String {
    val source = options?.minimalQuickActions ?: null
    val list = UTSArray<UTSJSONObject>()
    if (source != null) {
        for (index in source.indices) {
            // Caps the output at three entries. Only entries actually added count, so skipped
            // blank ones do not use up a slot.
            if (list.length >= 3) break
            val action = source[index]
            val id = action.id.trim()
            val title = action.title.trim()
            // Entries with a blank id or title after trimming are dropped, not sent as empty.
            if (id.length == 0 || title.length == 0) continue
            // "visible" defaults to true unless explicitly false; "disabled" is true only when
            // explicitly true.
            list.push(_uO(
                "id" to id,
                "kind" to action.kind,
                "title" to title,
                "value" to (action.value ?: ""),
                "visible" to (action.visible != false),
                "disabled" to (action.disabled == true),
                "disabledText" to (action.disabledText ?: "")
            ))
        }
    }
    return JSON.stringify(list) ?: "[]"
}

fun panelCurrentQualityByAndroid(options: CastPanelOptions?): String {
    val explicit = options?.currentQuality ?: ""
    // An explicit value wins and is returned untrimmed. Otherwise the first selected quality is
    // used, giving its id, or its label when the id is blank.
    if (explicit.trim().length > 0) return explicit
    val qualities = options?.qualities ?: null
    if (qualities != null) {
        for (index in qualities.indices) {
            val item = qualities[index]
            if ((item.selected ?: false) == true) {
                val id = item.id ?: ""
                if (id.trim().length > 0) return id
                return item.label
            }
        }
    }
    return ""
}

fun panelEpisodeMediaByAndroid(index: Number): CastMediaSource? {
    val episodes = activePanelOptions?.episodes ?: null
    // Returns null for a closed panel or an out-of-range index, e.g. index 3 with 3 episodes.
    if (episodes == null || index < 0 || index >= episodes.length) return null
    return mediaSourceFromPanelObject(JSON.stringify(episodes[index]), episodes[index].title)
}

fun panelSwitchErrorByAndroid(code: Number, message: String, targetIndex: Number, reason: String) {
    var detail = _uO(
        "reason" to reason,
        "generation" to panelSwitchGeneration,
        "message" to message
    )
    // A negative target (auto-start passes -1) means no episode, so "episodeIndex" is left out of
    // the detail.
    detail = if (targetIndex >= 0) {
        _uO(
            "episodeIndex" to targetIndex,
            "reason" to reason,
            "generation" to panelSwitchGeneration,
            "message" to message
        )
    } else {
        detail
    }
    lastError = CastFailImpl(code, detail)
    emit("error", lastError)
}

fun clearPanelQueuedEpisodeByAndroid() {
    panelQueuedEpisodeIndex = -1
    panelQueuedEpisodeReason = ""
    panelQueuedEpisodeMedia = null
}

/**
 * There is one queue slot, so a later request replaces an earlier queued one. Setting the pending
 * index makes repeat requests for the same target return early.
 */
fun queuePanelEpisodeSwitchByAndroid(targetIndex: Number, reason: String, media: CastMediaSource) {
    panelQueuedEpisodeIndex = targetIndex
    panelQueuedEpisodeReason = reason
    panelQueuedEpisodeMedia = media
    panelPendingEpisodeIndex = targetIndex
    refreshPanelEpisodeSwitchUiByAndroid(reason, "loading", targetIndex)
}

fun drainPanelQueuedEpisodeByAndroid() {
    if (panelQueuedEpisodeIndex < 0) return
    val index = panelQueuedEpisodeIndex
    val reason = panelQueuedEpisodeReason
    val media = panelQueuedEpisodeMedia
    // The slot is cleared before the request runs, so a request that queues again is not wiped
    // afterwards.
    clearPanelQueuedEpisodeByAndroid()
    // The pending index is reset so the drained target is not mistaken for one already pending.
    panelPendingEpisodeIndex = -1
    requestPanelEpisodeSwitchByAndroid(index, reason, media)
}

fun invalidatePanelDeviceSelectionByAndroid() {
    // Bumping the generation turns callbacks of any connect still running into no-ops.
    panelDeviceSelectionGeneration += 1
    panelPendingDeviceId = ""
    panelDeviceSelectionInFlight = false
}

fun isCurrentPanelDeviceSelectionByAndroid(generation: Number, deviceId: String): Boolean {
    return numberEquals(generation, panelDeviceSelectionGeneration) &&
        panelDeviceSelectionInFlight &&
        panelPendingDeviceId == deviceId &&
        activePanelOptions != null
}

fun panelDeviceSelectionErrorByAndroid(code: Number, message: String, deviceId: String) {
    lastError = CastFailImpl(code, _uO(
        "reason" to "device-selection",
        "generation" to panelDeviceSelectionGeneration,
        "deviceId" to deviceId,
        "message" to message
    ))
    emit("error", lastError)
}

fun refreshPanelDeviceSelectionByAndroid(phase: String, targetDeviceId: String, message: String = "") {
    if (phase == "success") {
        minimalConnectionFirstActiveByAndroid = false
        // Discovery is stopped only when the connection-first flow owns it. The ownership flag is
        // cleared either way.
        if (minimalConnectionFirstOwnsDiscoveryByAndroid && discovering) {
            minimalConnectionFirstOwnsDiscoveryByAndroid = false
            stopDiscoveryByAndroid(null)
        } else {
            minimalConnectionFirstOwnsDiscoveryByAndroid = false
        }
    }
    val options = activePanelOptions
    // When the native minimal panel handles the refresh, the snapshot is rebuilt only on success.
    if (options != null && normalizedPanelStyleByAndroid(options) == "minimal" && CastScreenNative.refreshMinimalCastPanelDeviceState(
            panelOptionsToJson(options),
            JSON.stringify(devices),
            phase,
            targetDeviceId,
            message
        )) {
        if (phase == "success") refreshBuiltinPanelSnapshot()
        return
    }
    refreshBuiltinPanelSnapshot()
}

fun requestPanelDeviceSelectionByAndroid(deviceId: String) {
    // Only one device selection runs at a time; further taps are ignored until it settles.
    if (activePanelOptions == null || deviceId.length == 0 || panelDeviceSelectionInFlight) return
    syncDevicesFromNative()
    val device = findDevice(deviceId)
    if (device == null) {
        panelDeviceSelectionErrorByAndroid(9030005, "未找到投屏设备，请重新扫描", deviceId)
        refreshPanelDeviceSelectionByAndroid("failure", deviceId, "未找到投屏设备，请重新扫描")
        return
    }
    panelDeviceSelectionGeneration += 1
    val requestGeneration = panelDeviceSelectionGeneration
    val previousDeviceId = currentCastDeviceIdByAndroid()
    val previousVolume = volumeValue
    val previousVolumeKnown = volumeKnownValue
    val previousState = stateValue
    val previousMedia = currentMedia
    // Position is restored only when a non-image media was casting before the switch.
    val shouldRestorePosition = previousState == "casting" && previousMedia != null && !isImageMediaSource(previousMedia)
    panelPendingDeviceId = deviceId
    panelDeviceSelectionInFlight = true
    stopProgressPollingByAndroid()
    invalidatePanelVolumeQueueByAndroid()
    invalidateVolumeRequestsByAndroid()
    resetVolumeStateByAndroid()
    stateValue = "connecting"
    emit("connectStart", _uO("device" to device, "source" to "builtinPanel"))
    refreshPanelDeviceSelectionByAndroid("loading", deviceId)
    CastScreenNative.connectDevice(deviceId, { _ ->
        // Ignore callbacks from a selection that has since been superseded
        if (!isCurrentPanelDeviceSelectionByAndroid(requestGeneration, deviceId)) {
            return@connectDevice
        }
        // Volume state is reset again here because the connected device may differ from the one
        // before.
        invalidatePanelVolumeQueueByAndroid()
        invalidateVolumeRequestsByAndroid()
        resetVolumeStateByAndroid()
        currentDevice = device
        device.connected = true
        synchronizeVolumeByAndroid()
        stateValue = "connected"
        emit("connected", currentDevice)
        val startupMedia = panelAutoStartMediaByAndroid(activePanelOptions)
        if (startupMedia != null && isHttpMedia(startupMedia)) {
            val generation = panelSwitchGeneration + 1
            panelSwitchGeneration = generation
            panelPendingEpisodeIndex = -1
            panelSwitchInFlight = true
            panelMediaStarting = true
            panelPlaybackCompleted = false
            stopProgressPollingByAndroid()
            refreshPanelDeviceSelectionByAndroid("loading", deviceId)
            startPanelMediaByAndroid(startupMedia, generation, -1, "device-selection")
            return@connectDevice
        }
        // The device stays connected, but the selection ends as a failure because no http/https
        // media can start on it.
        panelDeviceSelectionInFlight = false
        panelDeviceSelectionErrorByAndroid(9030007, "当前面板缺少接收端可访问的 http/https 媒体地址", deviceId)
        refreshPanelDeviceSelectionByAndroid("failure", deviceId, "当前面板缺少接收端可访问的 http/https 媒体地址")
    }, { code, message ->
        if (!isCurrentPanelDeviceSelectionByAndroid(requestGeneration, deviceId)) {
            return@connectDevice
        }
        panelDeviceSelectionInFlight = false
        // On failure, the session captured before connecting is restored. If that does not work,
        // the state falls back to idle or connected, depending on whether a device remains.
        val restored = restoreConnectSessionByAndroid(previousDeviceId, previousVolume, previousVolumeKnown, previousState, shouldRestorePosition)
        if (!restored) {
            resetVolumeStateByAndroid()
            stateValue = if (currentDevice == null) "idle" else "connected"
        }
        panelDeviceSelectionErrorByAndroid(code, message, deviceId)
        refreshPanelDeviceSelectionByAndroid("failure", deviceId, message)
    })
}

fun requestPanelEpisodeSwitchByAndroid(targetIndex: Number, reason: String, preferredMedia: CastMediaSource?) {
    val episodeCount = activePanelOptions?.episodes?.length ?: 0
    if (targetIndex < 0 || targetIndex >= episodeCount) return
    val media = preferredMedia ?: panelEpisodeMediaByAndroid(targetIndex)
    if (media != null && isHttpMedia(media)) {
        resolveAndroidRememberedEpisodePosition(media)
        // While a switch or start is running, a new target is queued instead of started. This
        // check comes before the confirmed-index check, so a queued switch back to the current
        // episode is kept.
        if (panelSwitchInFlight || panelMediaStarting) {
            if (numberEquals(targetIndex, panelPendingEpisodeIndex)) {
                return
            }
            queuePanelEpisodeSwitchByAndroid(targetIndex, reason, media)
            return
        }
        if (numberEquals(targetIndex, panelConfirmedEpisodeIndex)) return
        if (currentDevice == null) {
            val message = "请先连接投屏设备"
            panelSwitchErrorByAndroid(9030005, message, targetIndex, reason)
            refreshPanelEpisodeSwitchUiByAndroid(reason, "failure", targetIndex, message)
            return
        }
        val generation = panelSwitchGeneration + 1
        panelSwitchGeneration = generation
        panelPendingEpisodeIndex = targetIndex
        panelSwitchInFlight = true
        panelMediaStarting = true
        panelPlaybackCompleted = false
        stopProgressPollingByAndroid()
        refreshPanelEpisodeSwitchUiByAndroid(reason, "loading", targetIndex)
        startPanelMediaByAndroid(media, generation, targetIndex, reason)
    } else {
        val message = "目标剧集缺少接收端可访问的 http/https 地址"
        panelSwitchErrorByAndroid(9030007, message, targetIndex, reason)
        refreshPanelEpisodeSwitchUiByAndroid(reason, "failure", targetIndex, message)
    }
}

fun requestPanelAutoStartByAndroid(options: CastPanelOptions?) {
    // Auto-start never preempts a switch, a media start or a device selection already in progress.
    if (activePanelOptions == null || currentDevice == null || panelSwitchInFlight || panelMediaStarting || panelDeviceSelectionInFlight) return
    val media = panelAutoStartMediaByAndroid(options)
    if (media == null || !isHttpMedia(media)) return
    val generation = panelSwitchGeneration + 1
    panelSwitchGeneration = generation
    panelPendingEpisodeIndex = -1
    panelSwitchInFlight = true
    panelMediaStarting = true
    panelPlaybackCompleted = false
    stopProgressPollingByAndroid()
    refreshBuiltinPanelSnapshot()
    startPanelMediaByAndroid(media, generation, -1, "panel-reopen-auto")
}
