package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uO
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import org.json.JSONException

// ======================== 全局状态 ========================
var initialized = false
var discovering = false
var devices: UTSArray<CastDevice> = UTSArray()
var currentDevice: CastDevice? = null
var currentMedia: CastMediaSource? = null
var stateValue: String? = null
var currentTimeValue: Number = 0
var durationValue: Number = 0
var volumeValue: Number = 1
var volumeKnownValue = false
var playbackRateValue: Number = 1.0
var lastError: CastFailImpl? = null
var androidDiscoveryGeneration: Number = 0
var panelSwitchInFlight = false
var panelSwitchGeneration: Number = 0
var panelMediaStarting = false
var panelPendingEpisodeIndex: Number = -1
var panelConfirmedEpisodeIndex: Number = 0
var panelDeviceSelectionInFlight = false
var panelVisibleByAndroid = false
var panelPlaybackCompleted = false
var panelLastConfirmedProgress: Number = 0
var minimalConnectionFirstActiveByAndroid = false
var minimalConnectionFirstDiscoveryStartPendingByAndroid = false
var minimalConnectionFirstOwnsDiscoveryByAndroid = false
var activePanelOptions: CastPanelOptions? = null
var lastConsumedPlaybackEndToken: Number = 0
var panelManualStopGeneration: Number = -1

// ======================== Android-only 发现/设备 APIs ========================
fun startDiscoveryByAndroid(options: StartDiscoveryOptions) {
	// Read before anything else: only a start requested by the minimal connection mode keeps its
	// ownership of discovery, so a plain start releases it and a later panel hide will not stop
	// it.
	val startedFromMinimalConnectionMode = minimalConnectionFirstDiscoveryStartPendingByAndroid
	if (!startedFromMinimalConnectionMode) {
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
	}
	// Each start gets a new generation. Callbacks below compare against it, so late results from
	// an earlier or stopped search are dropped.
	androidDiscoveryGeneration = androidDiscoveryGeneration + 1
	val activeGeneration = androidDiscoveryGeneration
	// A null clearBeforeStart counts as true, so the list is cleared unless false is passed
	// explicitly.
	if (options.clearBeforeStart != false) {
		devices = (UTSArray<CastDevice>())
		invalidateVolumeRequestsByAndroid()
	}
	initialized = true
	clearTransientDiscoveryError()
	discovering = true
	stateValue = "discovering"
	log("开始搜索投屏设备")
	// 12000 ms is the default timeout, used both in the event and in the native call.
	emit("discoveryStart", _uO("timeoutMs" to (options.timeoutMs ?: 12000)))
	val manualDeviceDescriptionUrl = options.manualDeviceDescriptionUrl ?: ""
	val fail = options.fail
	val complete = options.complete
	val discoveryError = nativeDiscoveryErrorWithCallbacks(fail, complete)
	// 只处理本轮搜索的回调，过期的回调直接忽略
	val errCb: (Number, String) -> Unit = { code, msg ->
		if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
			discoveryError(code, msg)
		}
	}
	if (manualDeviceDescriptionUrl.trim().isNotEmpty()) {
		// Looking up a device by its description URL is a single lookup, not a timed scan, so the
		// first device reported also ends discovery.
		val success = CastScreenNative.discoverDeviceByDescriptionUrl(manualDeviceDescriptionUrl, options.clearBeforeStart != false, activeGeneration.toLong(), { deviceJson ->
			if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
				upsertDiscoveredDeviceFromJson(deviceJson)
				discovering = false
				minimalConnectionFirstOwnsDiscoveryByAndroid = false
				if (stateValue == "discovering") {
					stateValue = "idle"
				}
				emit("discoveryStop", _uO("stopped" to true, "manualDeviceDescriptionUrl" to manualDeviceDescriptionUrl))
				refreshMinimalDiscoverySnapshotByAndroid()
			}
		}, null, errCb)
		// The success callbacks fire only if the native start was accepted. On refusal the flags
		// are rolled back and nothing here reports success.
		if (success) {
			refreshMinimalDiscoverySnapshotByAndroid()
			okWithCallbacks(options.success, options.complete, _uO("discovering" to true, "manualDeviceDescriptionUrl" to manualDeviceDescriptionUrl))
		} else {
			discovering = false
			minimalConnectionFirstOwnsDiscoveryByAndroid = false
			refreshMinimalDiscoverySnapshotByAndroid()
		}
		return
	}
	val started = CastScreenNative.startDiscovery(UTSAndroid.getAppContext(), (options.timeoutMs ?: 12000).toLong(), options.clearBeforeStart != false, activeGeneration.toLong(), { deviceJson ->
		if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
			upsertDiscoveredDeviceFromJson(deviceJson)
		}
	}, { state ->
		if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
			handleNativeDiscoveryState(state)
		}
	}, errCb)
	if (started) {
		refreshMinimalDiscoverySnapshotByAndroid()
		okWithCallbacks(options.success, options.complete, _uO("discovering" to true))
	} else {
		discovering = false
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
		refreshMinimalDiscoverySnapshotByAndroid()
	}
}

fun stopDiscoveryByAndroid(options: CastActionOptions?) {
	// Bumping the generation first makes callbacks still in flight from the stopped search fail
	// their generation check.
	androidDiscoveryGeneration = androidDiscoveryGeneration + 1
	CastScreenNative.stopDiscovery()
	discovering = false
	minimalConnectionFirstOwnsDiscoveryByAndroid = false
	// Only the discovering state is changed. A connecting or casting state is left as it is.
	if (stateValue == "discovering") {
		stateValue = if (currentDevice == null) {
			"idle"
		} else {
			"connected"
		}
	}
	log("停止搜索投屏设备")
	emit("discoveryStop", _uO("stopped" to true))
	refreshMinimalDiscoverySnapshotByAndroid()
	okWithCallbacks(options?.success, options?.complete, _uO("stopped" to true))
}

fun getDiscoveredDevicesByAndroid(options: GetDiscoveredDevicesOptions?): UTSArray<CastDevice> {
	syncDevicesFromNative()
	okWithCallbacks(options?.success, options?.complete, devices)
	return devices
}

// ======================== 播放协调（Android-only）========================
fun showCastPanelByAndroid(options: CastPanelOptions?) {
	val wasPanelVisible = panelVisibleByAndroid
	val useBuiltinUI = options?.useBuiltinUI != false
	emit("panelShow", _uO("useBuiltinUI" to useBuiltinUI, "title" to (options?.title ?: "选择投屏设备"), "state" to stateValue, "searching" to discovering))
	if (!useBuiltinUI) {
		emit("customAction", _uO("action" to "showBusinessPanel", "source" to "api"))
		okWithCallbacks(options?.success, options?.complete, _uO("shown" to true, "builtin" to false))
		return
	}
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		failWithCallbacks(options?.fail, options?.complete, 9030003, "展示投屏面板需要 Activity 上下文")
		return
	}
	// 切集、起播或选设备进行中时保留当前集数状态
	val confirmedEpisodeIndex = options?.currentEpisodeIndex ?: 0
	// While an episode switch, media start or device selection is pending, the episode indexes and
	// queue are kept so the running operation still applies to them.
	val pendingPanelSwitch = panelSwitchInFlight || panelMediaStarting || panelDeviceSelectionInFlight
	activePanelOptions = options
	panelVisibleByAndroid = true
	if (!pendingPanelSwitch) {
		invalidatePanelDeviceSelectionByAndroid()
		panelConfirmedEpisodeIndex = confirmedEpisodeIndex
		panelPendingEpisodeIndex = -1
		panelSwitchInFlight = false
		panelPlaybackCompleted = false
		clearPanelQueuedEpisodeByAndroid()
	}
	syncDevicesFromNative()
	// Minimal connection-first mode is only chosen when the panel first opens without a device.
	// Re-showing an open panel keeps the current mode.
	if (!wasPanelVisible) {
		minimalConnectionFirstActiveByAndroid = normalizedPanelStyleByAndroid(options) == "minimal" && currentDevice == null
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
	}
	if (currentMedia != null) {
		syncSessionSnapshot()
	}
	synchronizeVolumeByAndroid()
	val success = CastScreenNative.showCastPanel(activity, panelOptionsToJson(options), JSON.stringify(devices), { action ->
		handlePanelAction(options, action)
	}, { action ->
		panelVisibleByAndroid = true
		okWithCallbacks(options?.success, options?.complete, _uO("shown" to true, "builtin" to true))
		requestPanelAutoStartByAndroid(options)
		if (!wasPanelVisible) {
			scheduleMinimalPanelAutoDiscoveryByAndroid()
		}
	}, nativeErrorWithCallbacks(options?.fail, options?.complete))
	// If the native panel could not be shown, all panel state is reset the same way as on hide.
	if (!success) {
		panelVisibleByAndroid = false
		minimalConnectionFirstActiveByAndroid = false
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
		invalidatePanelVolumeQueueByAndroid()
		activePanelOptions = null
		invalidatePanelDeviceSelectionByAndroid()
		panelSwitchGeneration = panelSwitchGeneration + 1
		panelPendingEpisodeIndex = -1
		panelSwitchInFlight = false
		panelMediaStarting = false
		clearPanelQueuedEpisodeByAndroid()
	}
}

fun hideCastPanelByAndroid(options: CastActionOptions?) {
	panelVisibleByAndroid = false
	// Taken before the ownership flag is cleared below. Only a search started by the minimal panel
	// is stopped when the panel hides.
	val shouldStopMinimalDiscovery = minimalConnectionFirstOwnsDiscoveryByAndroid && discovering
	minimalConnectionFirstOwnsDiscoveryByAndroid = false
	minimalConnectionFirstActiveByAndroid = false
	if (shouldStopMinimalDiscovery) {
		stopDiscoveryByAndroid(null)
	}
	invalidatePanelVolumeQueueByAndroid()
	CastScreenNative.hideCastPanel()
	invalidatePanelDeviceSelectionByAndroid()
	activePanelOptions = null
	panelSwitchGeneration = panelSwitchGeneration + 1
	panelPendingEpisodeIndex = -1
	panelSwitchInFlight = false
	panelMediaStarting = false
	clearPanelQueuedEpisodeByAndroid()
	emit("panelHide", _uO("hidden" to true))
	okWithCallbacks(options?.success, options?.complete, _uO("hidden" to true))
}

fun connectDeviceByAndroid(options: ConnectDeviceOptions) {
	syncDevicesFromNative()
	val device = findDevice(options.deviceId)
	if (device == null) {
		failWithCallbacks(options.fail, options.complete, 9030005, "未找到设备：${options.deviceId}")
		return
	}
	// The previous session is captured before the reset so that a failed connect can restore it.
	// Image sessions are never restored.
	val previousDeviceId = currentCastDeviceIdByAndroid()
	val previousVolume = volumeValue
	val previousVolumeKnown = volumeKnownValue
	val previousState = stateValue
	val previousMedia = currentMedia
	val shouldRestoreSessionOnFailure = previousState == "casting" && previousMedia != null && !isImageMediaSource(previousMedia)
	stopProgressPollingByAndroid()
	invalidatePanelVolumeQueueByAndroid()
	invalidateVolumeRequestsByAndroid()
	resetVolumeStateByAndroid()
	stateValue = "connecting"
	emit("connectStart", device)
	refreshBuiltinPanelSnapshot()
	CastScreenNative.connectDevice(options.deviceId, { session ->
		invalidatePanelVolumeQueueByAndroid()
		invalidateVolumeRequestsByAndroid()
		resetVolumeStateByAndroid()
		currentDevice = device
		device.connected = true
		stateValue = "connected"
		synchronizeVolumeByAndroid()
		emit("connected", currentDevice)
		refreshBuiltinPanelSnapshot()
		requestPanelAutoStartByAndroid(activePanelOptions)
		okWithCallbacks(options.success, options.complete, _uO("connected" to true, "device" to currentDevice))
	}, { code, errMsg ->
		if (!restoreConnectSessionByAndroid(previousDeviceId, previousVolume, previousVolumeKnown, previousState, shouldRestoreSessionOnFailure)) {
			resetVolumeStateByAndroid()
			stateValue = "error"
		}
		val err = CastFailImpl(code, errMsg)
		lastError = err
		emit("error", err)
		refreshBuiltinPanelSnapshot()
		invokeAndroidCastCallback(options.fail, err)
		invokeAndroidCastCallback(options.complete, err)
	})
}

@Throws(JSONException::class)
fun disconnectDeviceByAndroid(options: DisconnectDeviceOptions?) {
	// Progress is flushed before polling stops and the state is cleared, so the last position is
	// not lost.
	flushAndroidProgress()
	val previousState = stateValue
	stopProgressPollingByAndroid()
	invalidatePanelVolumeQueueByAndroid()
	invalidateVolumeRequestsByAndroid()
	invalidatePanelDeviceSelectionByAndroid()
	// The new switch generation is recorded as a manual stop, which marks it as caused by this
	// disconnect.
	panelSwitchGeneration = panelSwitchGeneration + 1
	panelManualStopGeneration = panelSwitchGeneration
	panelPendingEpisodeIndex = -1
	panelSwitchInFlight = false
	panelMediaStarting = false
	clearPanelQueuedEpisodeByAndroid()
	clearPanelEpisodeSwitchUiByAndroid()
	lastConsumedPlaybackEndToken = lastConsumedPlaybackEndToken + 1
	CastScreenNative.disconnectDevice(options?.stopRemote == true, { session ->
		panelMediaStarting = false
		stopProgressPollingByAndroid()
		val previousDevice = currentDevice
		currentDevice = null
		currentMedia = null
		currentTimeValue = 0
		durationValue = 0
		resetVolumeStateByAndroid()
		playbackRateValue = 1.0
		panelLastConfirmedProgress = 0
		panelPlaybackCompleted = false
		panelPendingEpisodeIndex = -1
		panelSwitchInFlight = false
		stateValue = "idle"
		emit("disconnected", _uO("device" to previousDevice, "stopRemote" to (options?.stopRemote == true)))
		refreshBuiltinPanelSnapshot()
		okWithCallbacks(options?.success, options?.complete, _uO("disconnected" to true))
	}, { code, errMsg ->
		restartPanelPollingAfterDisconnectFailureByAndroid(previousState)
		nativeErrorWithCallbacks(options?.fail, options?.complete)(code, errMsg)
	})
}
