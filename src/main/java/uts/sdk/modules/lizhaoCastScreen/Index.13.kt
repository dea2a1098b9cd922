package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import io.dcloud.uts.plus

var currentDevice: CastDevice? = null
var currentMedia: CastMediaSource? = null
var lastError: CastFailImpl? = null
private var panelMediaStarting: Boolean = false
private var panelSwitchInFlight: Boolean = false
/**
 * These lateinit values must be assigned before any entry point reads them, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
private lateinit var devices: UTSArray<CastDevice>
private lateinit var stateValue: String
private lateinit var currentTimeValue: Number
private lateinit var recentEvents: UTSArray<CastEvent>
private lateinit var panelPendingEpisodeIndex: Number
private lateinit var panelSwitchGeneration: Number
private lateinit var panelManualStopGeneration: Number
private lateinit var lastConsumedPlaybackEndToken: Number
private lateinit var castScreenPluginVersion: String

/**
 * This stops the cast in a fixed order: flush progress, invalidate pending episode work, then ask
 * native to stop.
 */
fun stopCastByAndroid(options: CastActionOptions?) {
	// 第 1 步：停止前先把 Android 侧进度刷新一次
	flushAndroidProgress()
	// 第 2 步：推进换集代数，让挂起中的自动续播结果失效
	panelSwitchGeneration = panelSwitchGeneration + 1
	// Recording the bumped generation as the manual-stop generation lets anything tagged with an
	// older generation be treated as stale. For example, generation 4 becomes 5 and the stop
	// marker becomes 5.
	panelManualStopGeneration = panelSwitchGeneration
	// -1 marks that no episode switch is pending.
	panelPendingEpisodeIndex = -1
	// 第 3 步：手动停止后立即清掉换集过渡态和排队中的自动续播请求
	panelSwitchInFlight = false
	panelMediaStarting = false
	clearPanelQueuedEpisodeByAndroid()
	clearPanelEpisodeSwitchUiByAndroid()
	// 第 4 步：让手动停止前已经到达、但尚未被消费的结束事件失效
	lastConsumedPlaybackEndToken = lastConsumedPlaybackEndToken + 1
	// 第 5 步：然后再向原生发起真正的停止请求
	CastScreenNative.stopCast({ _ ->
		panelMediaStarting = false
		stopProgressPollingByAndroid()
		// The device is read before stateChange listeners and the panel refresh run, so the
		// success payload reports the device the stop applied to.
		val device = currentDevice
		// Time and state are reset before emitting, so stateChange listeners already see a stopped
		// session at time 0.
		currentTimeValue = 0
		stateValue = "stopped"
		emit("stateChange", sessionState())
		// 第 6 步：最后再次把真实会话回写到内置面板
		refreshBuiltinPanelPlaybackSnapshot()
		okWithCallbacks(options?.success, options?.complete, _uO("stopped" to true, "device" to device, "media" to currentMedia))
	}, nativeErrorWithCallbacks(options?.fail, options?.complete))
}
/**
 * The snapshot goes to the success callback and is also returned synchronously.
 */
fun getCastSessionStateByAndroid(options: GetCastSessionStateOptions?): CastSessionState {
	// 第 1 步：读取会话前先同步真实原生态
	syncSessionSnapshot()
	// 第 2 步：汇总当前可供接口调用方直接消费的会话快照
	val state = sessionState()
	// 第 3 步：回传调用方成功回调
	okWithCallbacks(options?.success, options?.complete, state)
	return state
}
fun getCastDiagnostics(options: GetCastDiagnosticsOptions?): CastDiagnostics {
	// 第 1 步：先向原生设备列表要一份最新快照
	syncDevicesFromNative()
	// 第 2 步：同步最新会话态
	syncSessionSnapshot()
	val state = sessionState()
	// Diagnostics leave devices out unless includeDevices is exactly true, while the support
	// bundle includes them unless it is exactly false.
	val includeDevices = options?.includeDevices == true
	// 第 3 步：推导设备可用与播放可用
	val deviceAvailable = (state.currentDevice != null) || (state.state == "connected") || (state.state == "casting") || (state.state == "paused")
	val playbackAvailable = (state.state == "casting") || (state.state == "paused")
	// 第 4 步：取当前媒体的首选文本轨，判断字幕或歌词是否内嵌在媒体中
	val effectiveTrack = preferredTextTrackByAndroid(state.currentMedia)
	val embeddedTrack = effectiveTrack != null && effectiveTrack.format == "embedded"
	// 第 5 步：补一层真实接收端文本轨状态说明
	val receiverTextSupport = if (effectiveTrack == null) {
		"none"
	} else if (embeddedTrack) {
		"media-contained"
	} else {
		"samsung-caption-info-ex"
	}
	val receiverTextDisplayStatus = if (effectiveTrack == null) {
		"unknown"
	} else if (embeddedTrack) {
		"media-contained"
	} else {
		"compatible"
	}
	// A notice is needed only for a non-embedded track on existing media, since display on the
	// receiver can't be confirmed from here.
	val receiverTextNeedsNotice = if (effectiveTrack == null || embeddedTrack || state.currentMedia == null) false else true
	// This count is always 0 here; no receiver-side track is observed.
	val receiverTextObservedTrackCount = 0
	val receiverTextNotice = if (effectiveTrack == null) "当前媒体未请求字幕或歌词" else "媒体起播或元数据接受不代表字幕/歌词已在真实接收端显示"
	// 第 6 步：同步整理当前这条媒体链路还缺哪些真机验收项
	val pendingRuntimeChecks = buildPendingRuntimeChecks()
	// The positional arguments must follow the CastDiagnostics constructor order.
	val diagnostics = CastDiagnostics(
		"lizhao-cast-screen",
		castScreenPluginVersion,
		"app-android",
		"android-dlna-upnp-native",
		true,
		true,
		true,
		true,
		true,
		true,
		devices.length,
		includeDevices,
		if (includeDevices) devices else UTSArray(),
		deviceAvailable,
		playbackAvailable,
		state.state,
		if (state.currentDevice == null) "" else state.currentDevice!!.name,
		state.currentMedia != null,
		state.currentTime,
		state.duration,
		state.volume,
		if (state.lastError == null) 0 else state.lastError!!.errCode,
		if (state.lastError == null) "" else state.lastError!!.errMsg,
		effectiveTrack != null,
		if (effectiveTrack != null) effectiveTrack.id else "",
		effectiveTrack?.kind,
		effectiveTrack?.format,
		receiverTextSupport,
		receiverTextDisplayStatus,
		receiverTextNeedsNotice,
		false,
		receiverTextObservedTrackCount,
		receiverTextNotice,
		pendingRuntimeChecks = pendingRuntimeChecks,
		currentMediaRequiresRealTVAcceptance = false,
		message = buildDiagnosticsMessage(state)
	)
	okWithCallbacks(options?.success, options?.complete, diagnostics)
	return diagnostics
}
fun exportCastSupportBundle(options: ExportCastSupportBundleOptions?): CastSupportBundle {
	// 第 1 步：先计算售后导出包要附带哪些内容
	val includeDevices = options?.includeDevices != false
	val includeRecentEvents = options?.includeRecentEvents != false
	val normalizedMaxEvents = normalizeEventLimit(options?.maxEvents)
	// 第 2 步：复用统一诊断入口，生成这次售后包需要的设备、状态和媒体信息
	val diagnostics = getCastDiagnostics(GetCastDiagnosticsOptions(includeDevices = includeDevices))
	// State is read after getCastDiagnostics has already synced with native.
	val state = sessionState()
	// 第 3 步：导出最近事件快照
	val bundle = CastSupportBundle(
		"lizhao-cast-screen",
		castScreenPluginVersion,
		Date.now(),
		diagnostics.platform,
		diagnostics.adapter,
		diagnostics.supported,
		includeDevices,
		includeRecentEvents,
		normalizedMaxEvents,
		diagnostics,
		state,
		if (includeDevices) devices else UTSArray(),
		if (includeRecentEvents) copyRecentEvents(normalizedMaxEvents) else UTSArray(),
		recentEvents.length,
		diagnostics.pendingRuntimeChecks,
		false,
		buildRecommendedActions(diagnostics),
		"Android 投屏售后诊断包已生成；该结果只汇总运行态信息，不代表真实 DLNA 验收已通过"
	)
	okWithCallbacks(options?.success, options?.complete, bundle)
	return bundle
}
fun inspectCastMediaSource(options: InspectCastMediaSourceOptions): CastMediaInspection {
	// 第 1 步：直接复用统一媒体描述检查逻辑
	val inspection = inspectMediaSourceInternal(options.media)
	okWithCallbacks(options.success, options.complete, inspection)
	return inspection
}
/**
 * The public entry points delegate directly to their Android implementations.
 */
fun initCast(options: InitCastOptions) {
	initCastByAndroid(options)
}
fun getCastCapabilities(options: GetCastCapabilitiesOptions?): CastCapabilities {
	return getCastCapabilitiesByAndroid(options)
}
fun startDiscovery(options: StartDiscoveryOptions) {
	startDiscoveryByAndroid(options)
}
fun stopDiscovery(options: CastActionOptions?) {
	stopDiscoveryByAndroid(options)
}
fun getDiscoveredDevices(options: GetDiscoveredDevicesOptions?): UTSArray<CastDevice> {
	return getDiscoveredDevicesByAndroid(options)
}
fun showCastPanel(options: CastPanelOptions?) {
	showCastPanelByAndroid(options)
}
fun hideCastPanel(options: CastActionOptions?) {
	hideCastPanelByAndroid(options)
}
fun connectDevice(options: ConnectDeviceOptions) {
	connectDeviceByAndroid(options)
}
fun disconnectDevice(options: DisconnectDeviceOptions?) {
	disconnectDeviceByAndroid(options)
}
fun startCast(options: StartCastOptions) {
	startCastByAndroid(options)
}
fun pauseCast(options: CastActionOptions?) {
	pauseCastByAndroid(options)
}
fun resumeCast(options: CastActionOptions?) {
	resumeCastByAndroid(options)
}
fun seekCast(options: SeekCastOptions) {
	seekCastByAndroid(options)
}
fun setCastVolume(options: SetCastVolumeOptions) {
	setCastVolumeByAndroid(options)
}
fun setCastPlaybackRate(options: SetCastPlaybackRateOptions) {
	setCastPlaybackRateByAndroid(options)
}
fun stopCast(options: CastActionOptions?) {
	stopCastByAndroid(options)
}
fun getCastSessionState(options: GetCastSessionStateOptions?): CastSessionState {
	return getCastSessionStateByAndroid(options)
}
fun registerCastPlatformEventHandlerByAndroidByJs(handler: UTSCallback) {
	// 复用 UTSCallback 上缓存的 Kotlin 函数，没有时先创建并缓存
	if (handler.fnJS == null) {
		handler.fnJS = fun(event: CastEvent) {
			handler.invoke(event)
		}
	}
	// The same cached function is handed over on every call for this handler.
	registerCastPlatformEventHandlerByAndroid(handler.fnJS as (event: CastEvent) -> Unit)
}
fun onCastEventByJs(eventName: String, callback: UTSCallback?) {
	var listener: ((event: CastEvent) -> Unit)? = null
	if (callback != null) {
		// 复用 UTSCallback 上缓存的 Kotlin 函数，没有时先创建并缓存
		if (callback.fnJS == null) {
			callback.fnJS = fun(event: CastEvent) {
				callback.invoke(event)
			}
		}
		listener = callback.fnJS as (event: CastEvent) -> Unit
	}
	onCastEvent(eventName, listener)
}
fun offCastEventByJs(eventName: String, callback: UTSCallback?) {
	var listener: ((event: CastEvent) -> Unit)? = null
	if (callback != null) {
		// 复用 UTSCallback 上缓存的 Kotlin 函数，没有时先创建并缓存
		if (callback.fnJS == null) {
			callback.fnJS = fun(event: CastEvent) {
				callback.invoke(event)
			}
		}
		listener = callback.fnJS as (event: CastEvent) -> Unit
	}
	offCastEvent(eventName, listener)
}
/**
 * The JS bridge rebuilds typed options from the JSON object and wraps each callback, so an absent
 * callback is skipped.
 */
fun initCastByAndroidByJs(options: InitCastOptionsJSONObject) {
	initCastByAndroid(InitCastOptions(
		options.debug,
		options.autoStartDiscovery,
		options.discoveryTimeoutMs,
		options.sessionSyncIntervalMs,
		options.autoRediscoverOnNetworkChange,
		{ res -> options.success?.invoke(res) },
		{ error -> options.fail?.invoke(error) },
		{ res -> options.complete?.invoke(res) }
	))
}
fun getCastCapabilitiesByAndroidByJs(options: GetCastCapabilitiesOptionsJSONObject?): Int {
	val capabilities = getCastCapabilitiesByAndroid(if (options != null) GetCastCapabilitiesOptions(
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
	// JS receives an Int handle to the registered proxy, not the capabilities object itself.
	return UTSBridge.registerJavaScriptClassInstance(CastCapabilitiesByJsProxy(capabilities))
}
fun startDiscoveryByAndroidByJs(options: StartDiscoveryOptionsJSONObject) {
	startDiscoveryByAndroid(StartDiscoveryOptions(
		options.timeoutMs,
		options.clearBeforeStart,
		options.manualDeviceDescriptionUrl,
		{ res -> options.success?.invoke(res) },
		{ error -> options.fail?.invoke(error) },
		{ res -> options.complete?.invoke(res) }
	))
}
fun stopDiscoveryByAndroidByJs(options: CastActionOptionsJSONObject?) {
	stopDiscoveryByAndroid(if (options != null) CastActionOptions(
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
}
fun getDiscoveredDevicesByAndroidByJs(options: GetDiscoveredDevicesOptionsJSONObject?): UTSArray<CastDevice> {
	return getDiscoveredDevicesByAndroid(if (options != null) GetDiscoveredDevicesOptions(
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
}
fun showCastPanelByAndroidByJs(options: CastPanelOptionsJSONObject?) {
	// The positional arguments must match the CastPanelOptions constructor order.
	showCastPanelByAndroid(if (options != null) CastPanelOptions(
		options.useBuiltinUI,
		options.panelStyle,
		options.playbackRates,
		options.showPlaybackRate,
		options.playbackRateLabel,
		options.playbackRateDetectingText,
		options.playbackRateUnsupportedText,
		options.minimalQuickActions,
		options.danmakuSupported,
		options.danmakuEnabled,
		{ enabled, success, fail -> options!!.onDanmakuToggle?.invoke(enabled, success, fail) },
		options.theme,
		options.appearance,
		options.title,
		options.subtitle,
		options.media,
		options.mediaTitle,
		options.mediaSubtitle,
		options.currentEpisodeIndex,
		options.episodes,
		options.currentQuality,
		options.qualities,
		options.currentTime,
		options.duration,
		options.rememberProgress,
		options.showThemeToggle,
		options.showEpisodeControls,
		options.showQualityControls,
		options.showRefresh,
		options.showCustomAction,
		options.customActionText,
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
}
