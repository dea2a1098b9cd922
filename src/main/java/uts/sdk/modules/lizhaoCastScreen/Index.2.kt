package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

// Shared Android cast state, plus helpers for events, volume, discovery and session snapshots.

var debugEnabled = false //是否启用调试日志

var initialized = true //模块是否已初始化

var discovering = false //当前是否正在搜索设备
var devices: UTSArray<CastDevice> = UTSArray<CastDevice>() //当前最近一次发现到的候选设备列表
var currentDevice: CastDevice? = null //已连接或可交互的当前设备
var currentMedia: CastMediaSource? = null //当前投屏媒体
var stateValue: String = "idle" //当前内部播放状态
var currentTimeValue: Number = 0 //当前播放进度
var durationValue: Number = 0 //当前媒体总时长
var volumeValue: Number = 0 //当前音量，未知前保持为 0
var volumeKnownValue = false //记录 Android DLNA 音量是否已经从设备回读
var lastNonZeroVolumeValue: Number = 1 //记录 Android DLNA 最近一次非 0 音量
var androidMuteTogglePending = false //本地记录的静音切换标记
var playbackRateValue: Number = 1 //当前播放速率
var lastError: CastFailImpl? = null //最近一次错误
var minimalConnectionFirstOwnsDiscoveryByAndroid = false //当前搜索是否由最小连接流程发起
var platformEventHandler: ((CastEvent) -> Unit)? = null //平台事件处理器
var androidDiscoveryGeneration: Number = 0 //Android 原生搜索代次
var panelSwitchInFlight = false //面板是否正在切换
var panelDeviceSelectionInFlight = false //记录 Android DLNA 是否已有一轮设备选择正在执行
var panelDeviceSelectionGeneration: Number = 0 //为每轮 Android DLNA 设备选择分配代次
var panelPendingDeviceId = "" //记录当前正在执行 DLNA 设备选择的目标设备 ID
var panelQueuedEpisodeIndex: Number = -1 //记录设备选择期间最后一次收到的目标集下标
var panelQueuedEpisodeReason = "" //记录触发最后一次剧集跳转的业务来源
var panelQueuedEpisodeMedia: CastMediaSource? = null //记录最后一次排队的剧集媒体
var panelMediaStarting = false //媒体启动中、尚未收到 playing 前的状态
var panelManualStopGeneration: Number = 0 //记录用户触发停止或底层 stop 命令的代次
var panelPlaybackCompleted = false //Android DLNA 到达媒体末尾时的完成态
var lastConsumedPlaybackEndToken: Number = -1 //记录最近一次已消费的播放结束令牌
var panelLastConfirmedProgress: Number = 0 //最近一次确认的播放进度
var progressPollTimer: Number = -1 //Android DLNA 播放中主动轮询当前进度的定时器
var progressPollGeneration: Number = 0 //进度轮询代次
var progressPollInFlight = false //是否已有进度轮询请求在执行
var volumeRequestGeneration: Number = 0 //Android DLNA 音量请求代次
var volumeSyncInFlightGeneration: Number = -1 //记录当前正在执行的音量同步代次
var pendingPanelVolumeSteps: Number = 0 //记录尚未发送到 DLNA 的累计音量步数
var panelVolumeQueueGeneration: Number = 0 //记录当前音量串行发送队列代次
var panelVolumeCommandInFlight = false //记录 Android DLNA 是否已有串行音量命令在执行

var eventMap: Map<String, UTSArray<(CastEvent) -> Unit>> = Map<String, UTSArray<(CastEvent) -> Unit>>()
var recentEvents: UTSArray<CastEvent> = UTSArray<CastEvent>()
val maxRecentEvents: Number = 80 //最大缓存事件数量
val castScreenPluginVersion = "0.0.87-android" //当前 Android 子插件版本号
val progressPollIntervalMs: Number = 1000 //Android DLNA 主动轮询当前设备播放进度的间隔（毫秒）

fun createInternalStartDiscoveryOptions(timeoutMs: Number?, clearBeforeStart: Boolean): StartDiscoveryOptions {
	val options = StartDiscoveryOptions(clearBeforeStart = clearBeforeStart)
	if (timeoutMs != null) {
		options.timeoutMs = timeoutMs
	}
	return options
}

fun createInternalSeekOptions(position: Number): SeekCastOptions {
	return SeekCastOptions(position = position)
}

fun createInternalDisconnectOptions(stopRemote: Boolean): DisconnectDeviceOptions {
	return DisconnectDeviceOptions(stopRemote = stopRemote)
}

//输出日志
fun log(message: String) {
	if (debugEnabled) {
		console.log("[sample-cast-screen][Android] ${message}")
	}
}

//记录最近事件
fun recordRecentEvent(event: CastEvent) {
	// Newest event goes to index 0 and the oldest is dropped from the end, so the buffer never
	// holds more than maxRecentEvents (80) entries.
	recentEvents.unshift(event)
	while (recentEvents.length > maxRecentEvents) {
		recentEvents.pop()
	}
}

//分发本地事件
fun dispatchLocalEvent(event: CastEvent) {
	// Listeners for the exact event name run before the "*" listeners, so a callback registered
	// under both is called twice.
	val listeners = eventMap.get(event.name)
	if (listeners != null) {
		for (listener in listeners) {
			listener(event)
		}
	}
	val allListeners = eventMap.get("*")
	if (allListeners != null) {
		for (listener in allListeners) {
			listener(event)
		}
	}
}

//触发事件
fun emit(name: String, payload: Any?) {
	val event = AndroidCastEventImpl(name, payload)
	// The event is recorded before any listener runs, so a listener that reads recent events
	// already sees it at index 0.
	recordRecentEvent(event)
	dispatchLocalEvent(event)
	platformEventHandler?.invoke(event)
}

//执行回调
fun invokeAndroidCastCallback(callback: Any?, payload: Any) {
	if (callback == null) {
		return
	}
	(callback as (Any) -> Unit)(payload)
}

//执行成功与完成回调
fun okWithCallbacks(success: Any?, complete: Any?, res: Any) {
	invokeAndroidCastCallback(success, res)
	invokeAndroidCastCallback(complete, res)
}

//执行失败与完成回调
fun failWithCallbacks(failCallback: Any?, complete: Any?, code: Number, details: Any?) {
	// Error state is set and the snapshot refreshed before any callback runs, so callbacks that
	// read session state see "error" and this lastError.
	val error = CastFailImpl(code, details)
	lastError = error
	panelMediaStarting = false
	stopProgressPollingByAndroid()
	stateValue = "error"
	emit("error", error)
	refreshBuiltinPanelSnapshot()
	invokeAndroidCastCallback(failCallback, error)
	invokeAndroidCastCallback(complete, error)
}

//清除临时发现错误
fun clearTransientDiscoveryError() {
	// Only this one error code is cleared. Any other lastError stays, even though the state below
	// still leaves "error".
	if (lastError != null && numberEquals(lastError!!.errCode, 9030004)) {
		lastError = null
	}
	if (stateValue == "error") {
		// Falls back to "connected" when a device is still held, otherwise to "idle".
		stateValue = if (currentDevice == null) "idle" else "connected"
	}
}

//命令成功后清理旧错误快照
fun clearLastErrorAfterSuccessfulCommand() {
	lastError = null
}

//获取当前 Android DLNA 设备 ID，无设备时返回空字符串
fun currentCastDeviceIdByAndroid(): String {
	val device = currentDevice ?: return ""
	return device.id
}

//推进音量请求代次并清空待发送的音量步数
fun invalidateVolumeRequestsByAndroid(): Number {
	// Bumping the generation makes every earlier volume request fail
	// isCurrentVolumeRequestByAndroid. Queued steps are dropped as well.
	volumeRequestGeneration += 1
	pendingPanelVolumeSteps = 0
	return volumeRequestGeneration
}

//校验音量请求代次与设备是否仍为当前值
fun isCurrentVolumeRequestByAndroid(generation: Number, deviceId: String): Boolean {
	// A request counts only if both its generation and its device still match. With no device the
	// id is "", so a request issued without a device still matches.
	return numberEquals(generation, volumeRequestGeneration) && deviceId == currentCastDeviceIdByAndroid()
}

//清掉所有音量缓存
fun resetVolumeStateByAndroid() {
	volumeValue = 0
	volumeKnownValue = false
	// Resets to 1 rather than 0, so a later unmute never restores silence.
	lastNonZeroVolumeValue = 1
	androidMuteTogglePending = false
	pendingPanelVolumeSteps = 0
}

//当前设备未变化时恢复连接前的会话状态
fun restoreConnectSessionByAndroid(
	expectedDeviceId: String,
	previousVolume: Number,
	previousVolumeKnown: Boolean,
	previousState: String,
	shouldRestoreProgress: Boolean
): Boolean {
	// If the device changed during connect, nothing is restored and the caller gets false.
	if (currentCastDeviceIdByAndroid() != expectedDeviceId) {
		return false
	}
	volumeValue = previousVolume
	volumeKnownValue = previousVolumeKnown
	stateValue = previousState
	// Volume sync is skipped when the session had no device id.
	if (expectedDeviceId != "") {
		synchronizeVolumeByAndroid()
	}
	if (shouldRestoreProgress) {
		startProgressPollingByAndroid()
	}
	return true
}

//完成原生搜索：同步设备列表、恢复状态、触发事件并刷新快照
fun finishDiscoveryFromNative(payload: Any?) {
	discovering = false
	minimalConnectionFirstOwnsDiscoveryByAndroid = false
	syncDevicesFromNative()
	// Only a "discovering" state is reverted, so states such as "casting" or "error" survive the
	// end of discovery.
	if (stateValue == "discovering") {
		stateValue = if (currentDevice == null) "idle" else "connected"
	}
	emit("deviceListChange", devices)
	// The native payload is passed through when present. A default stop payload is used only when
	// it is null.
	emit("discoveryStop", payload ?: _uO(
		"stopped" to true,
		"source" to "androidNative"
	))
	refreshMinimalDiscoverySnapshotByAndroid()
}

//解析原生搜索状态事件，把扫描开始 / 结束同步回插件状态
fun handleNativeDiscoveryState(jsonText: String) {
	try {
		val parsed = JSON.parse(jsonText)
		if (parsed is UTSJSONObject) {
			val payload = parsed
			val event = jsonString(payload.get("event"))
			// A missing generation defaults to -1, and such events are never filtered as stale.
			val generation = jsonNumber(payload, "discoveryGeneration", -1)
			//仅在携带代次且不等于当前代次时忽略搜索开始 / 结束事件
			if ((event == "discoveryStart" || event == "discoveryStop") && generation >= 0 && !numberEquals(generation, androidDiscoveryGeneration)) {
				return
			}
			if (event == "discoveryStart") {
				discovering = true
				stateValue = "discovering"
				refreshMinimalDiscoverySnapshotByAndroid()
				return
			}
			if (event == "discoveryStop") {
				finishDiscoveryFromNative(payload)
			}
		}
	} catch (error: Throwable) {
		// A malformed payload is only logged and leaves discovery state unchanged.
		log("解析原生搜索状态失败：${error.toString()}")
	}
}

//绑定原生搜索失败回调：清理搜索状态、记录错误并执行失败与完成回调
fun nativeDiscoveryErrorWithCallbacks(failCallback: Any?, complete: Any?): (Number, String) -> Unit {
	return { errCode: Number, errMsg: String ->
		discovering = false
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
		val error = CastFailImpl(errCode, errMsg)
		lastError = error
		stateValue = "error"
		emit("error", error)
		refreshMinimalDiscoverySnapshotByAndroid()
		invokeAndroidCastCallback(failCallback, error)
		invokeAndroidCastCallback(complete, error)
	}
}

//获取能力矩阵
fun capabilities(): CastCapabilities {
	return AndroidCastCapabilitiesImpl()
}

//获取当前会话状态
fun sessionState(): CastSessionState {
	return AndroidCastSessionStateImpl(
		initialized = initialized,
		discovering = discovering,
		state = stateValue,
		currentDevice = currentDevice,
		currentMedia = currentMedia,
		devices = devices,
		currentTime = currentTimeValue,
		duration = durationValue,
		volume = volumeValue,
		volumeKnown = volumeKnownValue,
		playbackRate = playbackRateValue,
		lastError = lastError
	)
}

//构造待真机验证项列表
fun buildPendingRuntimeChecks(): UTSArray<String> {
	val checks = UTSArray<String>()
	checks.push("android-custom-base")
	checks.push("android-dmr-protocol-smoke")
	checks.push("android-real-dlna-device")
	checks.push("android-mp3-text-track-real-receiver")
	return checks
}

//构造诊断信息文案
fun buildDiagnosticsMessage(state: CastSessionState): String {
	if (state.lastError != null) {
		return state.lastError!!.errMsg
	}
	if (state.state == "casting" || state.state == "paused") {
		return "Android DLNA 投屏会话正在运行，可继续观察进度、音量与控制事件"
	}
	if (state.currentDevice != null) {
		return "Android 已连接 DLNA 设备，等待媒体投屏或控制操作"
	}
	return "Android 投屏运行时可用，等待设备发现、连接与真机验收"
}

//规整事件缓存数量
fun normalizeEventLimit(value: Number?): Number {
	// Examples: null or 0 gives 20, 200 is capped to 80, and 5 stays 5.
	val defaultVal = 20
	if (value == null) {
		return defaultVal
	}
	if (value <= 0) {
		return defaultVal
	}
	if (value > maxRecentEvents) {
		return maxRecentEvents
	}
	return value
}

//复制最近事件列表
fun copyRecentEvents(limit: Number): UTSArray<CastEvent> {
	val result = UTSArray<CastEvent>()
	val normalizedLimit = normalizeEventLimit(limit)
	var index = 0
	// Copies at most normalizedLimit events, newest first, and fewer when the buffer holds fewer.
	while (index < recentEvents.length && index < normalizedLimit) {
		result.push(recentEvents.get(index))
		index++
	}
	return result
}
