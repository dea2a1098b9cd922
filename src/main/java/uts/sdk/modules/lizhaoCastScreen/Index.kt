/*
 * Implements the Android side of a DLNA/UPnP cast-screen module as module-level session state plus
 * top-level functions for discovery, connection, casting, playback and volume control, progress
 * persistence, a built-in cast panel, diagnostics and JavaScript-facing wrappers. Each public call
 * changes the shared variables below, calls CastScreenNative with success and failure callbacks,
 * reports through emit(), and refreshes the native panel from panelOptionsToJson(). Several
 * generation counters (discovery, volume request, panel volume queue, episode switch, device
 * selection, progress poll) are advanced before a new request, and each callback compares its
 * captured value with the current one to drop results from superseded requests. While casting
 * non-image media, a one-second timer polls the receiver's position, and the position is saved in
 * uni storage under a resume key so a later cast can resume there. The ...ByJs functions turn
 * JSON-object options into option classes and forward them.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable
import io.dcloud.uts.toUpperCase
import org.json.JSONException

val UniErrorSubject = "acme-cast-screen"
/**
 * Maps each numeric error code to its message. The codes passed to CastFailImpl in this module
 * come from this table, for example 9030002 for invalid parameters, 9030005 when no usable device
 * is found, 9030007 for a media address that cannot be cast, 9030008 for a playback failure and
 * 9030009 for a failed control command.
 */
val CastErrors = Map<Number, String>(
    _uA(
            _uA(
                9030001,
                "当前平台不支持投屏能力"
            ),
            _uA(
                9030002,
                "投屏参数不合法"
            ),
            _uA(
                9030003,
                "投屏运行时上下文不可用"
            ),
            _uA(
                9030004,
                "搜索投屏设备失败"
            ),
            _uA(
                9030005,
                "未找到可用投屏设备"
            ),
            _uA(
                9030006,
                "连接投屏设备失败"
            ),
            _uA(
                9030007,
                "媒体地址不可投屏"
            ),
            _uA(
                9030008,
                "投屏播放失败"
            ),
            _uA(
                9030009,
                "投屏控制命令失败"
            ),
            _uA(
                9030010,
                "投屏内置界面展示失败"
            ),
            _uA(
                9030011,
                "当前音频格式不支持"
            ),
            _uA(
                9030012,
                "文本轨参数不合法"
            ),
            _uA(
                9030013,
                "当前平台或接收端不支持文本轨"
            ),
            _uA(
                9030014,
                "文本轨选择或发送失败"
            )
    )
)
/**
 * Storage keys are this prefix plus a normalized resume key, so resume key "ep-01" is stored under
 * the prefix followed by "ep-01".
 */
val CAST_PROGRESS_STORAGE_PREFIX = "acme-cast-screen:progress:"
/**
 * Set to true by initCast and by every discovery start, and reported as-is in sessionState();
 * nothing here sets it back to false.
 */
var initialized: Boolean = false
/**
 * True from a discovery start until the native stop event, a discovery error, a manual
 * description-URL result or stopDiscovery. Panel code reads it to decide whether a discovery it
 * owns still needs stopping.
 */
var discovering: Boolean = false
/**
 * The merged and deduplicated device list. syncDevicesFromNative replaces it as a whole, and
 * upsertDiscoveredDeviceFromJson edits it in place before re-merging.
 */
var devices: UTSArray<CastDevice> = UTSArray<CastDevice>()
/**
 * The connected device, or null. Its id is half of every volume staleness check, so assigning a
 * new device makes older volume results stale.
 */
var currentDevice: CastDevice? = null
/**
 * Set only after a native startCast success and cleared only by a successful disconnect; stop
 * keeps it so the panel can restart the same media.
 */
var currentMedia: CastMediaSource? = null
var lastError: CastFailImpl? = null
/**
 * Holds one of idle, discovering, connecting, connected, casting, paused, stopped or error; the
 * progress poll runs only while it is "casting".
 */
var stateValue: String = "idle"
/**
 * Current playback position and known duration, both in seconds; a duration of 0 or less means the
 * length is not known.
 */
var currentTimeValue: Number = 0
var durationValue: Number = 0
/**
 * Receiver volume from 0 to 1. It only means something while volumeKnownValue is true, and it is
 * reset to 0 whenever the volume becomes unknown.
 */
var volumeValue: Number = 0
var volumeKnownValue: Boolean = false
/**
 * The volume that toggleMuteByAndroid restores when unmuting; it starts at 1 and is updated each
 * time a confirmed volume above 0 arrives.
 */
var lastNonZeroVolumeValue: Number = 1
/**
 * Set when a mute toggle is asked for while the volume is unknown; a successful
 * synchronizeVolumeByAndroid clears it and replays the toggle.
 */
var androidMuteTogglePending: Boolean = false
/**
 * Time and position of the last progress save, used to throttle rememberAndroidProgress. The -1
 * position makes the first positive position differ by at least 1 second, so it saves at once.
 */
var androidProgressLastSavedAt: Number = 0
var androidProgressLastSavedPosition: Number = -1
var playbackRateValue: Number = 1.0
/**
 * Turned on by initCast options.debug; log() prints only while this is true.
 */
var debugEnabled: Boolean = false
/**
 * Listeners by event name. The "*" key receives every event after the listeners for that event's
 * own name.
 */
var eventMap: Map<String, UTSArray<(CastEvent) -> Unit>> = Map()
/**
 * Recent events, newest first, never longer than maxRecentEvents.
 */
var recentEvents: UTSArray<CastEvent> = UTSArray<CastEvent>()
/**
 * A single outside handler that sees every event after the local listeners; each registration
 * replaces the previous one.
 */
var platformEventHandler: ((CastEvent) -> Unit)? = null
var panelVisibleByAndroid: Boolean = false
/**
 * True while a minimal-style panel was opened with no connected device, so the panel searches and
 * then connects before it can cast.
 */
var minimalConnectionFirstActiveByAndroid: Boolean = false
/**
 * True while the running discovery was started on behalf of the minimal panel, so hiding the panel
 * or a successful device selection stops it.
 */
var minimalConnectionFirstOwnsDiscoveryByAndroid: Boolean = false
/**
 * Set only around the internal startDiscoveryByAndroid call so that call keeps the ownership flag
 * above instead of clearing it.
 */
var minimalConnectionFirstDiscoveryStartPendingByAndroid: Boolean = false
/**
 * Advanced on every discovery start and stop. Native discovery callbacks carry the value captured
 * at their start and are dropped once it no longer matches.
 */
var androidDiscoveryGeneration: Number = 0
/**
 * Options of the visible built-in panel, null while the panel is hidden; panel callbacks use it to
 * tell whether their panel is still the active one.
 */
var activePanelOptions: CastPanelOptions? = null
/**
 * True from a startCast request until its native success or failure; the panel shows it as loading
 * and episode switches are queued while it is set.
 */
var panelMediaStarting: Boolean = false
/**
 * Index of the episode the receiver is confirmed to be playing, -1 when none; the panel prefers it
 * over options.currentEpisodeIndex.
 */
var panelConfirmedEpisodeIndex: Number = -1
var panelPendingEpisodeIndex: Number = -1 // -1 means no episode switch is pending.
/**
 * Advanced for each tracked episode switch or auto-start and on stop, disconnect and panel hide.
 * startCast callbacks from an older value are ignored.
 */
var panelSwitchGeneration: Number = 0
var panelSwitchInFlight: Boolean = false
/**
 * Device selection from the panel: the generation is advanced per selection, the in-flight flag
 * blocks a second selection, and the pending id is the device being connected.
 */
var panelDeviceSelectionGeneration: Number = 0
var panelDeviceSelectionInFlight: Boolean = false
var panelPendingDeviceId: String = ""
/**
 * A single queued episode switch made while another switch or start is running. A newer request
 * overwrites it, so only the latest one runs.
 */
var panelQueuedEpisodeIndex: Number = -1
var panelQueuedEpisodeMedia: CastMediaSource? = null
var panelQueuedEpisodeReason: String = ""
/**
 * Equals panelSwitchGeneration right after a manual stop or disconnect, which stops the receiver's
 * STOPPED state from being read as a natural end; -1 means no manual stop is in force.
 */
var panelManualStopGeneration: Number = -1
/**
 * Set once the natural end of the current item has been handled, so consumeNaturalEndByAndroid
 * acts only once per item.
 */
var panelPlaybackCompleted: Boolean = false
/**
 * Counter advanced on each handled natural end, manual stop and disconnect.
 */
var lastConsumedPlaybackEndToken: Number = 0
/**
 * Highest receiver-confirmed position for the current item. It only grows until a new cast or
 * switch resets it to 0, and the end-of-media check and progress saving read it.
 */
var panelLastConfirmedProgress: Number = 0
/**
 * Handle of the pending poll timeout; 0 means none is scheduled.
 */
var progressPollTimer: Number = 0
/**
 * Advanced by every stop and start of polling; poll callbacks and scheduled polls with an older
 * value do nothing.
 */
var progressPollGeneration: Number = 0
var progressPollInFlight: Boolean = false
/**
 * Advanced by invalidateVolumeRequestsByAndroid. Volume reads and writes keep the value they
 * started with and only apply their result while it is still current.
 */
var volumeRequestGeneration: Number = 0
/**
 * Generation of the outstanding volume read, -1 when none. It keeps a second read from starting
 * within the same generation.
 */
var volumeSyncInFlightGeneration: Number = -1
/**
 * Net count of panel volume button presses not yet sent, kept within -20 to 20; each press is
 * worth 0.01 of volume.
 */
var pendingPanelVolumeSteps: Number = 0
var panelVolumeQueueGeneration: Number = 0
/**
 * Only one panel-driven volume command runs at a time; presses made meanwhile add up in
 * pendingPanelVolumeSteps.
 */
var panelVolumeCommandInFlight: Boolean = false

/**
 * Upper limit for recentEvents and for any requested event count.
 */
val maxRecentEvents: Number = 80
val castScreenPluginVersion = "1.0.38"
/**
 * Delay between the end of one progress poll and the start of the next.
 */
val progressPollIntervalMs: Number = 1000

/**
 * Trims the key and cuts it to 256 characters; null or blank gives "", which callers read as "no
 * persistence". A 300-character key keeps its first 256 characters.
 */
fun normalizeCastResumeKey(@Suppress("UNUSED_PARAMETER") resumeKey: String?): String {
    if (resumeKey == null) {
        return ""
    }
    val normalized = resumeKey!!.trim()
    if (normalized.length == 0) {
        return ""
    }
    return if (normalized.length > 256) normalized.substring(0, 256) else normalized
}
/**
 * Returns "" whenever the key normalizes to empty, and every read, save and clear returns early on
 * that.
 */
fun castProgressStorageKey(@Suppress("UNUSED_PARAMETER") resumeKey: String?): String {
    val normalizedKey = normalizeCastResumeKey(resumeKey)
    if (normalizedKey.length == 0) {
        return ""
    }
    return CAST_PROGRESS_STORAGE_PREFIX + normalizedKey
}
/**
 * Gives 0 for NaN or non-positive positions and caps at the duration only when the duration is a
 * positive number. For example (130, 120) gives 120, (130, 0) gives 130 and (-5, 120) gives 0.
 */
fun clampCastProgress(@Suppress("UNUSED_PARAMETER") position: Number, @Suppress("UNUSED_PARAMETER") duration: Number): Number {
    if (isNaN(position) || position <= 0) {
        return 0
    }
    if (!isNaN(duration) && duration > 0 && position > duration) {
        return duration
    }
    return position
}
/**
 * Reads the stored decimal string and clamps it to the duration. No key, no stored value or any
 * storage or parse failure gives 0, which means "start from the beginning".
 */
fun readCastProgress(@Suppress("UNUSED_PARAMETER") resumeKey: String?, @Suppress("UNUSED_PARAMETER") duration: Number = 0): Number {
    val key = castProgressStorageKey(resumeKey)
    if (key.length == 0) {
        return 0
    }
    try {
        // The cast to String? throws if a non-string is stored; the catch below turns that into 0.
        val value = getStorageSync(key) as String?
        if (value == null) {
            return 0
        }
        // A stored text that does not parse gives NaN, which clampCastProgress turns into 0.
        return clampCastProgress(parseFloat(value!!.toString()), duration)
    } catch (e: Throwable) {
        return 0
    }
}
/**
 * Silently does nothing for an empty key and swallows storage errors, so clearing can never break
 * a playback flow.
 */
fun clearCastProgress(@Suppress("UNUSED_PARAMETER") resumeKey: String?) {
    val key = castProgressStorageKey(resumeKey)
    if (key.length == 0) {
        return
    }
    try {
        removeStorageSync(key)
    } catch (e: Throwable) {}
}
/**
 * Clamps, then either clears or stores. With duration 120 and position 116, 116 is at least max(0,
 * 120 - 5) = 115, so the key is cleared; position 60 is stored as "60". With duration 0 only
 * non-positive positions clear.
 */
fun saveCastProgress(@Suppress("UNUSED_PARAMETER") resumeKey: String?, @Suppress("UNUSED_PARAMETER") position: Number, @Suppress("UNUSED_PARAMETER") duration: Number = 0) {
    val key = castProgressStorageKey(resumeKey)
    if (key.length == 0) {
        return
    }
    val finalPosition = clampCastProgress(position, duration)
    // A position within the last 5 seconds counts as finished, so nothing is kept
    if (finalPosition <= 0 || (duration > 0 && finalPosition >= Math.max(0, duration - CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS))) {
        clearCastProgress(resumeKey)
        return
    }
    try {
        // Stored as a base-10 string because readCastProgress parses it with parseFloat.
        setStorageSync(key, finalPosition.toString(10))
    } catch (e: Throwable) {}
}
/**
 * Picks the first positive value in the order explicit, then media start, then stored progress,
 * each clamped to the duration. Explicit 10 wins over stored 42; explicit 0 and media 0 fall
 * through to 42; all zero gives 0.
 */
fun resolveCastStartPosition(@Suppress("UNUSED_PARAMETER") explicitStartPosition: Number, @Suppress("UNUSED_PARAMETER") mediaStartPosition: Number, @Suppress("UNUSED_PARAMETER") persistedPosition: Number, @Suppress("UNUSED_PARAMETER") duration: Number = 0): Number {
    val explicitClamped = clampCastProgress(explicitStartPosition, duration)
    if (explicitClamped > 0) {
        return explicitClamped
    }
    val mediaClamped = clampCastProgress(mediaStartPosition, duration)
    if (mediaClamped > 0) {
        return mediaClamped
    }
    return clampCastProgress(persistedPosition, duration)
}
/**
 * Same clamping as above but with stored progress first. Fallback 10 and stored 42 give 42; stored
 * 0 gives 10. Episode switches use this so a remembered position beats the item's own start.
 */
fun resolveRememberedCastPosition(@Suppress("UNUSED_PARAMETER") fallbackPosition: Number, @Suppress("UNUSED_PARAMETER") persistedPosition: Number, @Suppress("UNUSED_PARAMETER") duration: Number = 0): Number {
    val persistedClamped = clampCastProgress(persistedPosition, duration)
    if (persistedClamped > 0) {
        return persistedClamped
    }
    return clampCastProgress(fallbackPosition, duration)
}

// Shared Android cast state, plus helpers for events, volume, discovery and session snapshots.

fun createInternalStartDiscoveryOptions(timeoutMs: Number?, clearBeforeStart: Boolean): StartDiscoveryOptions {
	// timeoutMs is set only when given, so a null leaves whatever default StartDiscoveryOptions
	// has.
	val options = StartDiscoveryOptions(clearBeforeStart = clearBeforeStart)
	if (timeoutMs != null) {
		options.timeoutMs = timeoutMs
	}
	return options
}

fun createInternalSeekOptions(position: Number): SeekCastOptions {
	// Internal seek, panel disconnect and similar helpers pass no callbacks, so their results show
	// up only through events, lastError and panel refreshes.
	return SeekCastOptions(position = position)
}

fun createInternalDisconnectOptions(stopRemote: Boolean): DisconnectDeviceOptions {
	return DisconnectDeviceOptions(stopRemote = stopRemote)
}

//输出日志
fun log(message: String) {
	// Prints only when debug was turned on by initCast.
	if (debugEnabled) {
		console.log("[sample-cast-screen][Android] ${message}")
	}
}

//记录最近事件
fun recordRecentEvent(event: CastEvent) {
	// The newest event goes to index 0 and the oldest are dropped from the end, so after 81 events
	// the very first one is gone.
	recentEvents.unshift(event)
	while (recentEvents.length > maxRecentEvents) {
		recentEvents.pop()
	}
}

//分发本地事件
fun dispatchLocalEvent(event: CastEvent) {
	// Listeners for the event's own name run first, then the "*" wildcard listeners, each in the
	// order they were registered.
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
	// The order is fixed: record in recentEvents, call local listeners, then the platform handler,
	// so a listener that calls copyRecentEvents already sees this event.
	val event = AndroidCastEventImpl(name, payload)
	recordRecentEvent(event)
	dispatchLocalEvent(event)
	platformEventHandler?.invoke(event)
}

//执行回调
fun invokeAndroidCastCallback(callback: Any?, payload: Any) {
	// A null callback is skipped; anything else is called as a one-argument function with the
	// result or error.
	if (callback == null) {
		return
	}
	(callback as (Any) -> Unit)(payload)
}

//执行成功与完成回调
fun okWithCallbacks(success: Any?, complete: Any?, res: Any) {
	// success runs before complete, and both get the same payload object.
	invokeAndroidCastCallback(success, res)
	invokeAndroidCastCallback(complete, res)
}

//执行失败与完成回调
fun failWithCallbacks(failCallback: Any?, complete: Any?, code: Number, details: Any?) {
	// Every failure through here also puts the session into "error", clears the start-in-progress
	// flag, stops progress polling and refreshes the panel before the caller's fail and complete
	// callbacks run.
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
	// Clears lastError only when it holds the discovery-failure code 9030004; other errors stay
	// until a later successful command clears them.
	if (lastError != null && numberEquals(lastError!!.errCode, 9030004)) {
		lastError = null
	}
	// An "error" state falls back to "connected" when a device is still assigned and to "idle"
	// otherwise.
	if (stateValue == "error") {
		stateValue = if (currentDevice == null) "idle" else "connected"
	}
}

//命令成功后清理旧错误快照
fun clearLastErrorAfterSuccessfulCommand() {
	lastError = null
}

//获取当前 Android DLNA 设备 ID，无设备时返回空字符串
fun currentCastDeviceIdByAndroid(): String {
	// Returns "" when no device is connected. Volume staleness checks compare against this value,
	// so disconnecting makes pending volume results stale.
	val device = currentDevice ?: return ""
	return device.id
}

//推进音量请求代次并清空待发送的音量步数
fun invalidateVolumeRequestsByAndroid(): Number {
	// Returns the new generation for the caller to keep. Moving from 4 to 5 makes every result
	// still tagged 4 stale, and any panel volume presses not yet sent are dropped.
	volumeRequestGeneration += 1
	pendingPanelVolumeSteps = 0
	return volumeRequestGeneration
}

//校验音量请求代次与设备是否仍为当前值
fun isCurrentVolumeRequestByAndroid(generation: Number, deviceId: String): Boolean {
	// A result counts only if no newer volume request started and the connected device is the same
	// one it was sent to.
	return numberEquals(generation, volumeRequestGeneration) && deviceId == currentCastDeviceIdByAndroid()
}

//清掉所有音量缓存
fun resetVolumeStateByAndroid() {
	// Marks the volume unknown and drops the pending mute toggle and panel steps, but leaves the
	// generation counters alone; callers advance those separately.
	volumeValue = 0
	volumeKnownValue = false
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
	// Restores only when the connected device is still the one captured before the connect
	// attempt; returns false if another connection took over in between.
	if (currentCastDeviceIdByAndroid() != expectedDeviceId) {
		return false
	}
	volumeValue = previousVolume
	volumeKnownValue = previousVolumeKnown
	stateValue = previousState
	// With no earlier device ("") there is no receiver to read volume from.
	if (expectedDeviceId != "") {
		synchronizeVolumeByAndroid()
	}
	// Polling restarts only when the earlier session was casting non-image media, as the callers
	// compute.
	if (shouldRestoreProgress) {
		startProgressPollingByAndroid()
	}
	return true
}

//完成原生搜索：同步设备列表、恢复状态、触发事件并刷新快照
fun finishDiscoveryFromNative(payload: Any?) {
	// Handles the native discoveryStop event: merges the final native device list and announces
	// the list before the stop event.
	discovering = false
	minimalConnectionFirstOwnsDiscoveryByAndroid = false
	syncDevicesFromNative()
	// Only a state still showing "discovering" is changed, so a connect or cast that started
	// during the search keeps its state.
	if (stateValue == "discovering") {
		stateValue = if (currentDevice == null) "idle" else "connected"
	}
	emit("deviceListChange", devices)
	// Forwards the native payload unchanged; a null payload is replaced by a default stop object.
	emit("discoveryStop", payload ?: _uO(
		"stopped" to true,
		"source" to "androidNative"
	))
	refreshMinimalDiscoverySnapshotByAndroid()
}

//解析原生搜索状态事件，把扫描开始 / 结束同步回插件状态
fun handleNativeDiscoveryState(jsonText: String) {
	// Expects an object with an event name and an optional discoveryGeneration. For example
	// generation 3 while the current one is 4 is dropped, while a missing generation reads as -1
	// and is always accepted.
	try {
		val payload = JSON.parse(jsonText)
		if (payload is UTSJSONObject) {
			val event = jsonString(payload.get("event"))
			val generation = jsonNumber(payload, "discoveryGeneration", -1)
			//仅在携带代次且不等于当前代次时忽略搜索开始 / 结束事件
			if ((event == "discoveryStart" || event == "discoveryStop") && generation >= 0 && !numberEquals(generation, androidDiscoveryGeneration)) {
				return
			}
			// A start event also moves the state to "discovering", even if a device is already
			// connected.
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
		log("解析原生搜索状态失败：${error.toString()}")
	}
}

//绑定原生搜索失败回调：清理搜索状态、记录错误并执行失败与完成回调
fun nativeDiscoveryErrorWithCallbacks(failCallback: Any?, complete: Any?): (Number, String) -> Unit {
	// Returns the failure callback for a discovery. Unlike failWithCallbacks it does not stop
	// progress polling and refreshes only the discovery view, but it still sets the state to
	// "error".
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
	// Builds a new capability object on every call.
	return AndroidCastCapabilitiesImpl()
}

//获取当前会话状态
fun sessionState(): CastSessionState {
	// Built from the module variables at call time, so callers that need the receiver's real state
	// call syncSessionSnapshot first.
	return AndroidCastSessionStateImpl(
		initialized,
		discovering,
		stateValue,
		currentDevice,
		currentMedia,
		devices,
		currentTimeValue,
		durationValue,
		volumeValue,
		volumeKnownValue,
		playbackRateValue,
		lastError
	)
}

//构造待真机验证项列表
fun buildPendingRuntimeChecks(): UTSArray<String> {
	// A fixed list of four check ids, the same on every call.
	val checks = UTSArray<String>()
	checks.push("android-custom-base")
	checks.push("android-dmr-protocol-smoke")
	checks.push("android-real-dlna-device")
	checks.push("android-mp3-text-track-real-receiver")
	return checks
}

//构造诊断信息文案
fun buildDiagnosticsMessage(state: CastSessionState): String {
	// Priority: the last error message, then a running-session message for casting or paused, then
	// a connected-device message, then the default.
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
	// Null or non-positive gives the default 20, and anything above 80 is capped. For example 0
	// gives 20 and 200 gives 80.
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
	// Copies the newest events first, up to the normalized limit; a limit of 0 still copies 20
	// because of the normalization.
	val result = UTSArray<CastEvent>()
	val normalizedLimit = normalizeEventLimit(limit)
	var index = 0
	while (index < recentEvents.length && index < normalizedLimit) {
		result.push(recentEvents.get(index))
		index++
	}
	return result
}

// Helpers that build recommended actions, classify media sources by URL, MIME type and media kind,
// and pick a text track.
fun buildRecommendedActions(diagnostics: CastDiagnostics): UTSArray<String> {
  // The first two actions are always present; error and empty-device-list advice are added only
  // when those conditions hold.
  val actions = UTSArray<String>()
  actions.push("确认已重新打包并安装包含 lizhao-cast-screen 的最新 Android 自定义基座")
  actions.push("按 pendingRuntimeChecks 补齐 DMR 协议 smoke 和真实 DLNA 设备验收")
  if (!numberEquals(diagnostics.lastErrorCode, 0)) {
    actions.push("优先排查最近错误：" + diagnostics.lastErrorMessage)
  }
  if (numberEquals(diagnostics.deviceCount, 0)) {
    actions.push("确认手机与电视/盒子在同一 Wi-Fi，并重新搜索设备")
  }
  return actions
}
/**
 * Keeps flags in the order they were first added, without repeats.
 */
fun appendUniqueFlag(flags: UTSArray<String>, flag: String) {
  if (!flags.includes(flag)) {
    flags.push(flag)
  }
}
/**
 * Plain case-sensitive substring search, so callers lowercase the text first.
 */
fun textIncludesAny(text: String, keywords: UTSArray<String>): Boolean {
  var matched = false
  for (keyword in keywords) {
    if (text.indexOf(keyword) >= 0) {
      matched = true
    }
  }
  return matched
}
/**
 * null becomes "", which lets the header check treat missing headers as containing no keywords.
 */
fun stringifyNullable(value: Any?): String {
  if (value == null) {
    return ""
  }
  return toString_number_nullable(value, 10)
}
fun isLikelyVideoMediaSource(lowerUrl: String, mimeText: String, mediaKindText: String): Boolean {
  if (mediaKindText == "video") {
    return true
  }
  // An explicit audio or image kind rules out video even when the URL ends in .mp4.
  if (mediaKindText == "audio" || mediaKindText == "image") {
    return false
  }
  return mimeText.startsWith("video/") || lowerUrl.endsWith(".mp4") || lowerUrl.endsWith(".mov") || lowerUrl.endsWith(".m4v") || lowerUrl.endsWith(".ts") || lowerUrl.indexOf(".mp4?") >= 0 || lowerUrl.indexOf(".m3u8") >= 0
}
/**
 * Same rule as the video check, with audio suffixes matched either at the end of the URL or just
 * before a query string, so "a.mp3?x=1" counts as audio.
 */
fun isLikelyAudioMediaSource(lowerUrl: String, mimeText: String, mediaKindText: String): Boolean {
  if (mediaKindText == "audio") {
    return true
  }
  if (mediaKindText == "video" || mediaKindText == "image") {
    return false
  }
  return mimeText.startsWith("audio/") || lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".m4a") || lowerUrl.endsWith(".aac") || lowerUrl.endsWith(".wav") || lowerUrl.endsWith(".flac") || lowerUrl.indexOf(".mp3?") >= 0 || lowerUrl.indexOf(".m4a?") >= 0 || lowerUrl.indexOf(".aac?") >= 0 || lowerUrl.indexOf(".wav?") >= 0 || lowerUrl.indexOf(".flac?") >= 0
}
/**
 * Image variant of the same rule. Without a mediaKind, a URL and MIME type can make more than one
 * of these three checks true, and mediaKindForInspection settles the order.
 */
fun isLikelyImageMediaSource(lowerUrl: String, mimeText: String, mediaKindText: String): Boolean {
  if (mediaKindText == "image") {
    return true
  }
  if (mediaKindText == "video" || mediaKindText == "audio") {
    return false
  }
  return mimeText.startsWith("image/") || lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".png") || lowerUrl.endsWith(".webp") || lowerUrl.endsWith(".gif") || lowerUrl.endsWith(".bmp") || lowerUrl.indexOf(".jpg?") >= 0 || lowerUrl.indexOf(".jpeg?") >= 0 || lowerUrl.indexOf(".png?") >= 0 || lowerUrl.indexOf(".webp?") >= 0 || lowerUrl.indexOf(".gif?") >= 0 || lowerUrl.indexOf(".bmp?") >= 0
}
/**
 * Lowercases the URL, MIME type and media kind before delegating, so "MP3" and "Audio" match too;
 * a null media is never audio.
 */
fun isAudioMediaSource(media: CastMediaSource?): Boolean {
  if (media == null) {
    return false
  }
  // The URL is trimmed before suffix checks, so trailing spaces do not hide an extension.
  val lowerUrl = media.url.trim().toLowerCase()
  val mimeText = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.toLowerCase()
  }
  val mediaKindText = if (media.mediaKind == null) {
    ""
  } else {
    media.mediaKind!!.toLowerCase()
  }
  return isLikelyAudioMediaSource(lowerUrl, mimeText, mediaKindText)
}
/**
 * Chooses the text track to report. With a preferred id only an exact id match counts, and no
 * match gives null; without one, the first track flagged default wins, else the first track.
 */
fun preferredTextTrackByAndroid(media: CastMediaSource?): CastTextTrack? {
  if (media == null) {
    return null
  }
  val textTracks = if (media.textTracks != null) {
    media.textTracks!!
  } else {
    UTSArray<CastTextTrack>()
  }
  if (numberEquals(textTracks.length, 0)) {
    return null
  }
  // The preferred id is trimmed but track ids are compared as stored.
  val preferredTextTrackId = (if (media.preferredTextTrackId == null) {
    ""
  } else {
    media.preferredTextTrackId!!.trim()
  })
  if (preferredTextTrackId.length > 0) {
    var i: Number = 0
    while (i < textTracks.length) {
      if (textTracks[i].id == preferredTextTrackId) {
        return textTracks[i]
      }
      i++
    }
    // A preferred id that matches nothing gives null instead of falling back to the default track.
    return null
  }
  var i: Number = 0
  while (i < textTracks.length) {
    if (textTracks[i].isDefault == true) {
      return textTracks[i]
    }
    i++
  }
  // Reached only when no track is flagged default; the list is known to be non-empty here.
  return textTracks[0]
}
/**
 * Same lowercase handling as isAudioMediaSource; a null media is never an image.
 */
fun isImageMediaSource(media: CastMediaSource?): Boolean {
  if (media == null) {
    return false
  }
  val lowerUrl = media.url.trim().toLowerCase()
  val mimeText = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.toLowerCase()
  }
  val mediaKindText = if (media.mediaKind == null) {
    ""
  } else {
    media.mediaKind!!.toLowerCase()
  }
  return isLikelyImageMediaSource(lowerUrl, mimeText, mediaKindText)
}
/**
 * A non-blank configured MIME type is used as given. Otherwise image is checked before audio, so a
 * URL that looks like both gets image/jpeg, and anything else gets video/mp4.
 */
fun defaultMimeTypeForMedia(media: CastMediaSource): String {
  val configuredMimeType = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.trim()
  }
  if (configuredMimeType.length > 0) {
    return configuredMimeType
  }
  if (isImageMediaSource(media)) {
    return "image/jpeg"
  }
  if (isAudioMediaSource(media)) {
    return "audio/mpeg"
  }
  return "video/mp4"
}
/**
 * Image outranks audio, which outranks video, when the URL and MIME checks say yes to more than
 * one.
 */
fun mediaKindForInspection(likelyVideo: Boolean, likelyAudio: Boolean, likelyImage: Boolean): String {
  if (likelyImage) {
    return "image"
  }
  if (likelyAudio) {
    return "audio"
  }
  if (likelyVideo) {
    return "video"
  }
  return "unknown"
}
/**
 * Static preflight of a media description with no network access. It returns both risk flags and
 * matching advice, and marks the source supported only for a non-empty http or https URL that is
 * not local, has no DRM, streaming or auth hints, and looks like video, audio or image.
 */
fun inspectMediaSourceInternal(media: CastMediaSource?): CastMediaInspection {
  val flags = UTSArray<String>()
  val suggestions = UTSArray<String>()
  if (media == null) {
    appendUniqueFlag(flags, "missing-media")
    suggestions.push("请传入 media.url，并确保电视可直接访问该地址")
    // A missing media reports empty as true and every other check as false, so it is never
    // supported.
    return CastMediaInspection(
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      "unknown",
      flags,
      suggestions,
      "媒体源缺失，不能进入投屏流程"
    )
  }
  val urlText = (if (media.url == null) {
    ""
  } else {
    media.url.trim()
  })
  // All checks below use the lowercased URL, so scheme and extension matches ignore case.
  val lowerUrl = urlText.toLowerCase()
  val mimeText = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.toLowerCase()
  }
  val mediaKindText = if (media.mediaKind == null) {
    ""
  } else {
    media.mediaKind!!.toLowerCase()
  }
  // Headers are stringified and lowercased so keywords in either header names or values count
  // toward the auth risk.
  val headersText = stringifyNullable(media.headers).toLowerCase()
  val empty = urlText.length == 0
  // https is a subset of http here, so an https URL still passes the http requirement and is only
  // flagged.
  val http = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")
  val https = lowerUrl.startsWith("https://")
  // Local, content, blob, data and app-internal paths are not reachable from a TV, so any of them
  // makes the source unsupported.
  val localOrTooLocal = lowerUrl.startsWith("file://") || lowerUrl.startsWith("content://") || lowerUrl.startsWith("blob:") || lowerUrl.startsWith("data:") || lowerUrl.startsWith("wxfile://") || lowerUrl.startsWith("_doc/") || lowerUrl.startsWith("_downloads/")
  // Searches URL and MIME type together. A ".m3u8" URL is accepted by the video check but is still
  // unsupported because of this hint.
  val drmOrStreamRisk = textIncludesAny(lowerUrl + " " + mimeText, _uA(".m3u8", ".mpd", "widevine", "fairplay", "drm", "encrypt"))
  val authRisk = textIncludesAny(lowerUrl + " " + headersText, _uA("token=", "sign=", "signature=", "auth=", "authorization", "cookie", "session", "jwt"))
  // Private IPv4 ranges; for 172.x only 172.16.0.0/12 counts, so the 172.2x prefix must be a two-digit octet
  val lanUrl = lowerUrl.startsWith("http://192.168.") || lowerUrl.startsWith("http://10.") || lowerUrl.startsWith("http://172.16.") || lowerUrl.startsWith("http://172.17.") || lowerUrl.startsWith("http://172.18.") || lowerUrl.startsWith("http://172.19.") || (lowerUrl.startsWith("http://172.2") && lowerUrl.length > 13 && lowerUrl[12] in '0'..'9' && lowerUrl[13] == '.') || lowerUrl.startsWith("http://172.30.") || lowerUrl.startsWith("http://172.31.")
  // All three kind checks run on the same lowercased inputs, so with no mediaKind a single source
  // can be counted as more than one kind.
  val likelyVideo = isLikelyVideoMediaSource(lowerUrl, mimeText, mediaKindText)
  val likelyAudio = isLikelyAudioMediaSource(lowerUrl, mimeText, mediaKindText)
  val likelyImage = isLikelyImageMediaSource(lowerUrl, mimeText, mediaKindText)
  // Only for reporting; the supported decision below uses the three checks directly.
  val mediaKind = mediaKindForInspection(likelyVideo, likelyAudio, likelyImage)
  if (empty) {
    appendUniqueFlag(flags, "empty-url")
  }
  if (!empty && !http) {
    appendUniqueFlag(flags, "non-http-url")
  }
  if (https) {
    appendUniqueFlag(flags, "https-dlna-risk")
  }
  if (localOrTooLocal) {
    appendUniqueFlag(flags, "local-file")
  }
  if (drmOrStreamRisk) {
    appendUniqueFlag(flags, "drm-or-streaming-risk")
  }
  if (authRisk) {
    appendUniqueFlag(flags, "auth-risk")
  }
  // Flags are added in a fixed order, and the suggestions below follow the same conditions in the
  // same order.
  if (!likelyVideo && !likelyAudio && !likelyImage) {
    appendUniqueFlag(flags, "unknown-media-type")
  }
  if (lanUrl) {
    appendUniqueFlag(flags, "lan-url")
  }
  if (empty) {
    suggestions.push("请填写电视可直接访问的 http/https 媒体地址")
  }
  if (!empty && !http) {
    suggestions.push("首版只支持远端 http/https 媒体 URL，本地文件、blob、data 和小程序临时文件需要先转为可访问 URL")
  }
  if (https) {
    suggestions.push("检测到 https 媒体 URL，部分 DLNA DMR（尤其 Windows/老电视）不支持 https、公网证书或重定向；若 SetAVTransportURI 返回 716，请改用电视可直接访问的普通 http mp4")
  }
  if (drmOrStreamRisk) {
    suggestions.push("疑似 DRM、HLS/DASH 或加密流，首版不承诺电视端可播放，请使用普通 mp4 做投屏验收")
  }
  if (authRisk) {
    suggestions.push("疑似携带登录态或私有鉴权，电视端通常拿不到 App Cookie/Authorization，建议改为短时免登录播放 URL")
  }
  if (!likelyVideo && !likelyAudio && !likelyImage) {
    suggestions.push("未识别为常见视频、音频或图片类型；MP3 推荐 mediaKind:audio 与 audio/mpeg")
  }
  if (likelyAudio) {
    suggestions.push("MP3 使用 audio/mpeg 和 DLNA musicTrack 投屏；歌词显示仍需真实接收端确认")
  }
  if (likelyImage) {
    suggestions.push("图片投屏走 DLNA 图片资源分支，不提供视频进度、暂停或 seek 能力，真实展示效果需通过电视/盒子确认")
  }
  if (lanUrl) {
    suggestions.push("检测到局域网地址，请确认电视/盒子与手机在同一 Wi-Fi 且接收端可访问该地址")
  }
  // Audio and image sources always get their own advice, so this generic fallback appears only for
  // plain-looking video with no risks.
  if (numberEquals(suggestions.length, 0)) {
    suggestions.push("媒体源格式符合首版投屏入口要求，仍需通过真实电视确认可播放")
  }
  // A LAN address or https only adds advice and never makes the source unsupported.
  val supported = http && !empty && !localOrTooLocal && !drmOrStreamRisk && !authRisk && (likelyVideo || likelyAudio || likelyImage)
  // Argument order: supported, empty, http, local, DRM/streaming, auth, LAN, the three kind
  // checks, the kind label, flags, suggestions and a summary.
  return CastMediaInspection(
    supported,
    empty,
    http,
    localOrTooLocal,
    drmOrStreamRisk,
    authRisk,
    lanUrl,
    likelyVideo,
    likelyAudio,
    likelyImage,
    mediaKind,
    flags,
    suggestions,
    if (supported) "媒体源通过静态预检，可进入真实设备投屏验收" else "媒体源存在投屏风险，请按 suggestions 处理后再投屏"
  )
}

// Android cast-panel helpers: device parsing and merging, JSON readers, playback-rate
// normalisation, and the remembered-progress and panel volume queue logic.

private const val CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS = 5

/**
 * Minimum time between throttled progress saves.
 */
private const val CAST_PROGRESS_PERSIST_INTERVAL_MS = 3000

/**
 * A position change of at least this many seconds saves even before the interval has passed.
 */
private const val CAST_PROGRESS_PERSIST_MIN_DELTA = 1

/**
 * Scans the whole list, so if two entries share an id the last one wins; returns null when nothing
 * matches.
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

/**
 * A case-sensitive prefix check on the trimmed URL; every casting path refuses media that fails it
 * before any native call.
 */
fun isHttpMedia(media: CastMediaSource): Boolean {
  val url = media.url.trim()
  return url.startsWith("http://") || url.startsWith("https://")
}

/**
 * Empty strings count as missing, so a non-empty fallback replaces an empty current value.
 */
fun preferNonEmptyString(current: String?, fallback: String?): String {
  val value = current ?: ""
  return if (value.length > 0) value else (fallback ?: "")
}

/**
 * Only null gets the fallback; an empty string stays "". Numbers are rendered in base 10.
 */
fun jsonString(raw: Any?, fallback: String = ""): String {
  return if (raw == null) fallback else raw.toString(10)
}

/**
 * Accepts booleans or the texts "true"/"1" and "false"/"0" in any case; anything else, including a
 * missing key, gives the fallback.
 */
fun jsonBoolean(obj: UTSJSONObject, key: String, fallback: Boolean): Boolean {
  val rawValue = obj.get(key)
  if (rawValue != null) {
    val normalizedValue = jsonString(rawValue, "").toLowerCase()
    if (normalizedValue == "true" || normalizedValue == "1") return true
    if (normalizedValue == "false" || normalizedValue == "0") return false
  }
  return fallback
}

/**
 * Parses the value's string form; a missing key or a NaN result gives the fallback.
 */
fun jsonNumber(obj: UTSJSONObject, key: String, fallback: Number): Number {
  val rawValue = obj.get(key)
  if (rawValue != null) {
    val parsedValue = parseFloat(jsonString(rawValue, ""))
    if (!isNaN(parsedValue)) return parsedValue
  }
  return fallback
}

/**
 * Any value other than the two known ones becomes "unknown".
 */
fun normalizedPlaybackRateSupportByAndroid(value: String): String {
  return when (value) {
    "supported" -> "supported"
    "unsupported" -> "unsupported"
    else -> "unknown"
  }
}

/**
 * An "unknown" report does not overwrite a known earlier result, and a null new value keeps the
 * old one. For example next "unknown" with previous "supported" stays "supported".
 */
fun preferPlaybackRateSupportByAndroid(next: String?, previous: String?): String? {
  if (next == "unknown" && previous != null && previous != "unknown") {
    return previous
  }
  return next ?: previous
}

/**
 * Round-trips through JSON so any array-like input can be read. null and "null" give null, meaning
 * "unknown", which differs from an empty list. For example [1, "1.5", 0, 1] gives [1, 1.5].
 */
fun parseOptionalNumberArray(raw: Any?): UTSArray<Number>? {
  if (raw == null) {
    return null
  }
  try {
    // Any stringify or parse failure is caught below and also gives null.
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

/**
 * Builds a device from native JSON. The type is always "dlna", a missing name gets the default
 * device label, and connected is true only for boolean true or the text "true". Any parse failure
 * gives null.
 */
fun deviceFromJson(jsonText: String): CastDevice? {
  try {
    val source = JSON.parse(jsonText)
    if (source !is UTSJSONObject) {
      return null
    }
    // An empty name stays empty because jsonString only uses the fallback for null.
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

/**
 * Uses the first non-empty identity in the order description location, AVTransport control URL,
 * RenderingControl URL, host plus name, then id, so the same receiver reported under different ids
 * collapses to one key.
 */
fun deviceDedupKey(device: CastDevice): String {
  val locationKey = normalizeDeviceKey(device.location)
  if (locationKey.length > 0) return "location:" + locationKey
  val avKey = normalizeDeviceKey(device.avTransportControlUrl)
  if (avKey.length > 0) return "avtransport:" + avKey
  val renderingKey = normalizeDeviceKey(device.renderingControlUrl)
  if (renderingKey.length > 0) return "rendering:" + renderingKey
  val hostNameKey = normalizeDeviceKey((device.host ?: "") + "|" + device.name)
  // The joined text is at least "|" (length 1), so length above 1 means host or name is non-empty.
  if (hostNameKey.length > 1) return "host-name:" + hostNameKey
  // Last resort; devices with no location, URLs, host or name are told apart only by id.
  return "id:" + normalizeDeviceKey(device.id)
}

fun isTrue(value: Boolean?): Boolean {
  return value == true
}

/**
 * Collapses entries with the same dedup key while keeping first-seen order. For each field the
 * later entry's non-empty value wins, except that the first non-empty id is kept and connected is
 * true if either entry was connected.
 */
fun mergeDeviceList(next: UTSArray<CastDevice>): UTSArray<CastDevice> {
  val merged = UTSArray<CastDevice>()
  for (device in next) {
    val key = deviceDedupKey(device)
    // The existing entry's key is recomputed for each comparison, so the cost grows with the
    // square of the list length.
    val existingIndex = merged.findIndex { item: CastDevice ->
      deviceDedupKey(item) == key
    }
    if (existingIndex >= 0) {
      val existing = merged[existingIndex]
      // Replaces the earlier entry in place with the merged record so the list order does not
      // change.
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

/**
 * A rate of 0 or less becomes 1.0.
 */
fun normalizedPlaybackRateByAndroid(value: Number): Number {
  return if (value > 0) value else 1.0
}

/**
 * Progress is remembered unless the active panel options set rememberProgress to false; with no
 * panel it is on.
 */
fun androidRememberProgressEnabled(): Boolean {
  return activePanelOptions?.rememberProgress != false
}

/**
 * A null or blank resume key gives "", which turns off every save and read for that media.
 */
fun androidResumeKey(media: CastMediaSource?): String {
  return if (media != null && media.resumeKey != null) (media.resumeKey as String).trim() else ""
}

/**
 * Works out and writes media.startPosition before a cast. Duration comes from the live session
 * when this is the same URL, else from the media. For explicit 150 and duration 120, the clamp
 * gives 120, which counts as the end, so it restarts at 0 and the saved progress is cleared.
 */
fun resolveAndroidStartPosition(media: CastMediaSource, explicitStartPosition: Number = 0): Number {
  val activeMedia = currentMedia
  // The live duration is trusted only when the URL matches the current media, because another
  // item's length would clamp wrongly.
  val duration: Number = if (activeMedia != null && activeMedia.url == media.url && durationValue > 0) durationValue else (media.duration ?: 0)
  val resumeKey = androidResumeKey(media)
  // Saved progress is read only when remembering is on and a resume key exists; otherwise it
  // counts as 0.
  val persistedPosition: Number = if (androidRememberProgressEnabled() && resumeKey.length > 0) readCastProgress(resumeKey, duration) else 0
  // Explicit and media start positions outrank saved progress here.
  var startPosition = resolveCastStartPosition(explicitStartPosition, media.startPosition ?: 0, persistedPosition, duration)
  // A position at or past the end restarts from the beginning
  val reachedEnd = duration > 0 && startPosition >= duration
  // A start position at or past the known end would end playback at once, so it starts over and
  // the stale saved value is removed.
  if (reachedEnd) {
    startPosition = 0
    clearCastProgress(resumeKey)
  }
  // Changes the caller's media object, so the resolved start travels with it into mediaToJson.
  media.startPosition = startPosition
  return startPosition
}

/**
 * Episode-switch version of the same steps, except that saved progress beats the item's own start
 * position.
 */
fun resolveAndroidRememberedEpisodePosition(media: CastMediaSource): Number {
  val activeMedia = currentMedia
  val duration: Number = if (activeMedia != null && activeMedia.url == media.url && durationValue > 0) durationValue else (media.duration ?: 0)
  val resumeKey = androidResumeKey(media)
  val persistedPosition: Number = if (androidRememberProgressEnabled() && resumeKey.length > 0) readCastProgress(resumeKey, duration) else 0
  // For stored 90 and an item start of 30 the result is 90; with nothing stored it is 30.
  var startPosition = resolveRememberedCastPosition(media.startPosition ?: 0, persistedPosition, duration)
  val reachedEnd = duration > 0 && startPosition >= duration
  if (reachedEnd) {
    startPosition = 0
    clearCastProgress(resumeKey)
  }
  media.startPosition = startPosition
  return startPosition
}

/**
 * Saves the current item's position when allowed. Forced calls skip the throttle but still need a
 * positive position.
 */
fun rememberAndroidProgress(force: Boolean = false) {
  if (!androidRememberProgressEnabled()) return
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) return
  val resumeKey = androidResumeKey(media)
  if (resumeKey.length == 0) return
  val now = Date.now()
  // Uses the larger of the polled time and the highest confirmed position, so a lower reading
  // after a seek back does not go below what the receiver already confirmed.
  val position: Number = if (currentTimeValue > panelLastConfirmedProgress) currentTimeValue else panelLastConfirmedProgress
  // Takes the larger of the media's declared duration and the live duration.
  var duration: Number = media.duration ?: 0
  if (durationValue > duration) {
    duration = durationValue
  }
  // Persist only when forced, after the interval, or once the position moved enough
  if (position > 0 && (force || now - androidProgressLastSavedAt >= CAST_PROGRESS_PERSIST_INTERVAL_MS || io.dcloud.uts.Math.abs(position - androidProgressLastSavedPosition) >= CAST_PROGRESS_PERSIST_MIN_DELTA)) {
    // With duration 120 saving stops at 115; with duration 3, 3 - 5 is not positive, so clearing
    // starts at 0.
    val clearFrom: Number = if (duration - CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS > 0) duration - CAST_PROGRESS_CLEAR_THRESHOLD_SECONDS else 0
    // Near the end counts as finished, so the saved progress is dropped
    if (duration > 0 && position >= clearFrom) {
      clearCastProgress(resumeKey)
    } else {
      saveCastProgress(resumeKey, position, duration)
    }
    // Timestamps move forward even after a clear, so the next throttled save waits as well. For
    // example a save at 10000 ms and 30 s skips a 30.5 s reading at 11000 ms but saves 31 s.
    androidProgressLastSavedAt = now
    androidProgressLastSavedPosition = position
  }
}

/**
 * Called before a media change, stop or disconnect so the last position is stored regardless of
 * the throttle.
 */
fun flushAndroidProgress() {
  rememberAndroidProgress(true)
}

fun clearPendingPanelVolumeByAndroid() {
  pendingPanelVolumeSteps = 0
}

/**
 * Advancing this generation makes a running volume command's finish callback unable to clear
 * presses made after it.
 */
fun invalidatePanelVolumeQueueByAndroid() {
  panelVolumeQueueGeneration = panelVolumeQueueGeneration + 1
  pendingPanelVolumeSteps = 0
}

/**
 * Always frees the single command slot. On failure, presses queued for the same queue generation
 * and device are dropped because they were relative to a volume that was not applied; with the
 * panel visible the next batch is drained.
 */
fun finishPanelVolumeCommandByAndroid(queueGeneration: Number, deviceId: String, succeeded: Boolean) {
  panelVolumeCommandInFlight = false
  val generationMatches = numberEquals(queueGeneration, panelVolumeQueueGeneration)
  val deviceMatches = deviceId == currentCastDeviceIdByAndroid()
  // Only failures of the current generation and device clear the pending presses; older failures
  // leave newer presses alone.
  if (!succeeded && generationMatches && deviceMatches) {
    pendingPanelVolumeSteps = 0
  }
  if (!panelVisibleByAndroid) {
    return
  }
  drainPendingPanelVolumeByAndroid()
}

/**
 * Sends all pending panel presses as one volume command. It does nothing while the panel is
 * hidden, a command is running, nothing is pending, or a device is being connected.
 */
fun drainPendingPanelVolumeByAndroid() {
  if (!panelVisibleByAndroid || panelVolumeCommandInFlight || numberEquals(pendingPanelVolumeSteps, 0) || panelDeviceSelectionInFlight || stateValue == "connecting") {
    return
  }
  // Relative steps need a known baseline, so an unknown volume first triggers a read, and that
  // read's success drains again.
  if (!volumeKnownValue) {
    synchronizeVolumeByAndroid()
    return
  }
  // The presses are taken before sending, so presses made during the command are queued afresh.
  val steps = pendingPanelVolumeSteps
  pendingPanelVolumeSteps = 0
  // For volume 0.40 and +3 presses the target is 0.43; for 0.05 and -10 it is clamped to 0.
  val nextVolume = if (steps > 0) clampPanelNumber(volumeValue + (0.01 * steps), 0, 1) else clampPanelNumber(volumeValue - (0.01 * (-steps)), 0, 1)
  // At 0 or 1 already, presses past the limit send nothing and the slot stays free.
  if (numberEquals(nextVolume, volumeValue)) {
    return
  }
  val queueGeneration = panelVolumeQueueGeneration
  val deviceId = currentCastDeviceIdByAndroid()
  panelVolumeCommandInFlight = true
  // Sending the command advances volumeRequestGeneration inside setCastVolumeByAndroid, so any
  // volume read started earlier becomes stale.
  setCastVolumeByAndroid(SetCastVolumeOptions(volume = nextVolume, success = { _ ->
        finishPanelVolumeCommandByAndroid(queueGeneration, deviceId, true)
      }, fail = { _: CastFail ->
        finishPanelVolumeCommandByAndroid(queueGeneration, deviceId, false)
      }))
}

/**
 * Reads the receiver's real volume. At most one read runs per volume generation, and the result is
 * applied only if that generation and the device are still current.
 */
fun synchronizeVolumeByAndroid() {
  val deviceId = currentCastDeviceIdByAndroid()
  if (deviceId == "") {
    return
  }
  // The generation is captured before the call so the callbacks can tell whether a set, connect or
  // reset happened meanwhile.
  val generation = volumeRequestGeneration
  // A read for this generation is already running; its result will serve this caller too.
  if (numberEquals(volumeSyncInFlightGeneration, generation)) {
    return
  }
  volumeSyncInFlightGeneration = generation
  // The native call's return value says whether the request was accepted; both callbacks clear the
  // marker only while it is still theirs.
  val accepted = CastScreenNative.synchronizeVolume(
    success@{ resultJson ->
      if (numberEquals(volumeSyncInFlightGeneration, generation)) {
        volumeSyncInFlightGeneration = -1
      }
      // A stale result is dropped before parsing so an old device's volume never replaces the
      // current one.
      if (!isCurrentVolumeRequestByAndroid(generation, deviceId)) {
        return@success
      }
      try {
        val result = JSON.parse(resultJson) as? UTSJSONObject ?: throw UTSError("同步音量结果不是 JSON 对象")
        // A result that does not confirm the volume as known is treated as a failure, not as
        // volume 0.
        if (!jsonBoolean(result, "volumeKnown", false)) {
          throw UTSError("同步音量结果未确认可信")
        }
        val volumeRaw = result["volume"] ?: throw UTSError("同步音量结果缺少 volume")
        val volume = parseFloat(jsonString(volumeRaw))
        // Values outside 0 to 1, or NaN, throw and go to the catch below.
        if (isNaN(volume) || volume < 0 || volume > 1) {
          throw UTSError("同步音量结果超出 0 到 1")
        }
        volumeValue = volume
        volumeKnownValue = true
        // A confirmed volume of 0 keeps the old non-zero value so unmuting can restore it.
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
        // A mute toggle asked for while the volume was unknown now runs against the confirmed
        // baseline; otherwise queued panel presses are sent.
        if (androidMuteTogglePending) {
          androidMuteTogglePending = false
          toggleMuteByAndroid()
        } else {
          drainPendingPanelVolumeByAndroid()
        }
      } catch (e: Throwable) {
        // Any parse or validation failure drops the pending toggle and presses, because both would
        // be based on an unconfirmed volume.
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
  // When the native side reports it did not accept the read, the marker and pending work are
  // cleared here so later reads are not blocked.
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
  // Unmuting restores the last non-zero volume, or 1 if none is known. For volume 0.6 the toggle
  // sends 0; for volume 0 with 0.6 remembered it sends 0.6.
  val fallbackRestore: Number = if (lastNonZeroVolumeValue > 0) lastNonZeroVolumeValue else 1
  val restoreMuted = volumeValue > 0
  // The lower bound of 0.01 makes sure an unmute never sends 0.
  val nextVolume: Number = if (restoreMuted) 0 else clampPanelNumber(fallbackRestore, 0.01, 1)
  androidMuteTogglePending = false
  // No callbacks are passed, so the outcome shows up only as a volumeChange event or a failure
  // state.
  setCastVolumeByAndroid(SetCastVolumeOptions(nextVolume))
}

/**
 * Ignored while the panel is hidden or a device is being connected, since presses would apply to a
 * different receiver.
 */
fun queuePanelVolumeStepByAndroid(step: Number) {
  if (!panelVisibleByAndroid || panelDeviceSelectionInFlight || stateValue == "connecting") {
    return
  }
  // The net count is kept within ±20. For example five quick presses during a running command give
  // +5, later sent as +0.05.
  pendingPanelVolumeSteps = clampPanelNumber(pendingPanelVolumeSteps + step, -20, 20)
  drainPendingPanelVolumeByAndroid()
}

/**
 * Applies a full native session snapshot. The state changes only for known state names, the
 * duration only when positive, the volume is trusted only when flagged known, and the device only
 * when its JSON parses.
 */
fun syncSessionSnapshotFromJson(jsonText: String) {
  try {
    val snapshot = JSON.parse(jsonText)
    if (snapshot is UTSJSONObject) {
      // An unknown state string leaves stateValue unchanged.
      val state = jsonString(snapshot["state"], stateValue)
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
      currentTimeValue = jsonNumber(snapshot, "currentTime", currentTimeValue)
      // A non-positive snapshot duration keeps the current value, or falls back to the current
      // media's declared duration when none is known yet.
      val snapshotDuration = jsonNumber(snapshot, "duration", durationValue)
      if (snapshotDuration > 0) {
        durationValue = snapshotDuration
      } else if (durationValue <= 0 && currentMedia != null) {
        val knownDuration: Number = currentMedia?.duration ?: 0
        if (knownDuration > 0) {
          durationValue = knownDuration
        }
      }
      // The volume fields here are applied without a request-generation check; an unflagged volume
      // becomes unknown with value 0.
      volumeKnownValue = jsonBoolean(snapshot, "volumeKnown", false)
      volumeValue = if (volumeKnownValue) clampPanelNumber(jsonNumber(snapshot, "volume", volumeValue), 0, 1) else 0
      if (volumeKnownValue && volumeValue > 0) {
        lastNonZeroVolumeValue = volumeValue
      }
      playbackRateValue = normalizedPlaybackRateByAndroid(jsonNumber(snapshot, "playbackRate", playbackRateValue))
      // The device is replaced only when the snapshot has a device object that parses.
      val deviceObj = snapshot["currentDevice"]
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

/**
 * Applies one polled position snapshot and returns whether it was used. A non-object or a snapshot
 * without positionSupported changes nothing and returns false.
 */
fun syncProgressSnapshotFromJson(jsonText: String, acceptVolumeSnapshot: Boolean): Boolean {
  try {
    val snapshot = JSON.parse(jsonText) as? UTSJSONObject ?: return false

    // Receivers that cannot report position leave the last known values untouched.
    if (!jsonBoolean(snapshot, "positionSupported", false)) {
      return false
    }

    var nextCurrentTime = jsonNumber(snapshot, "currentTime", currentTimeValue)
    val nextDuration = jsonNumber(snapshot, "duration", durationValue)
    // For currentTime 130 with duration 120 the time becomes 120; with no known duration only
    // negative values are raised to 0.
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
    // The confirmed progress only grows, so the end-of-media check sees the furthest point the
    // receiver reported.
    if (currentTimeValue > panelLastConfirmedProgress) {
      panelLastConfirmedProgress = currentTimeValue
    }

    // Volume fields are taken only when no volume command or device change happened since the poll
    // was sent.
    if (acceptVolumeSnapshot) {
      volumeKnownValue = jsonBoolean(snapshot, "volumeKnown", false)
      volumeValue = if (volumeKnownValue) clampPanelNumber(jsonNumber(snapshot, "volume", volumeValue), 0, 1) else 0
      if (volumeKnownValue && volumeValue > 0) {
        lastNonZeroVolumeValue = volumeValue
      }
    }
    playbackRateValue = normalizedPlaybackRateByAndroid(jsonNumber(snapshot, "playbackRate", playbackRateValue))
    return true
  } catch (e: Throwable) {
    log("同步电视端真实进度失败：" + e.toString())
    return false
  }
}

/**
 * Returns the transport state in upper case, or "" when the snapshot is missing, not an object or
 * has none.
 */
fun transportStateFromSessionJson(jsonText: String): String {
  try {
    val snapshot = JSON.parse(jsonText) as? UTSJSONObject ?: return ""
    return jsonString(snapshot["transportState"]).toUpperCase()
  } catch (e: Throwable) {
    return ""
  }
}

/**
 * Decides whether a receiver STOPPED state means the media played to its end. It needs casting
 * state, no switch in progress, no completion already handled, no manual stop for this switch
 * generation, and a known duration.
 */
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
  // Without a known duration there is no end to compare against, so a stop is never treated as
  // natural completion.
  if (durationValue <= 0) {
    return false
  }
  // A manual stop suppresses one exact switch generation. Automatic completion
  // only needs the real device progress to reach the end of the known media.
  val endMinusThree = durationValue - 3
  val ninetyFivePercent = durationValue * 0.95
  // The threshold is the larger of duration - 3 and 95% of the duration. For 40 s: 37 vs 38, so
  // 38; for 600 s: 597 vs 570, so 597.
  val threshold = if (endMinusThree <= ninetyFivePercent) ninetyFivePercent else endMinusThree
  return panelLastConfirmedProgress >= threshold
}

/**
 * Handles a natural end once per item: stops polling, puts the time at the end, saves progress and
 * then moves to the next episode if there is one, else stops.
 */
fun consumeNaturalEndByAndroid() {
  if (panelPlaybackCompleted) {
    return
  }
  // The completion flag set next blocks any later poll from handling the same end again.
  lastConsumedPlaybackEndToken = lastConsumedPlaybackEndToken + 1
  panelPlaybackCompleted = true
  stopProgressPollingByAndroid()
  // Putting the time at the duration makes the forced save below fall in the clear range, so a
  // finished item is not resumed next time.
  if (durationValue > 0) {
    currentTimeValue = durationValue
  }
  rememberAndroidProgress(true)
  // With no panel options or no episodes the count is 0, so the session simply stops.
  val episodeCount: Number = activePanelOptions?.episodes?.length ?: 0
  val nextIndex = panelConfirmedEpisodeIndex + 1
  if (nextIndex >= 0 && nextIndex < episodeCount) {
    requestPanelEpisodeSwitchByAndroid(nextIndex, "auto-next", null)
    return
  }
  // The last episode or a single media ends in "stopped", not "idle", so the device stays
  // connected.
  stateValue = "stopped"
  emit("stateChange", sessionState())
  refreshBuiltinPanelSnapshot()
}

/**
 * The native snapshot call returns its JSON directly, so the module state is up to date when this
 * returns.
 */
fun syncSessionSnapshot() {
  syncSessionSnapshotFromJson(CastScreenNative.getSessionSnapshot())
}

/**
 * Advancing the generation makes any running poll callback or scheduled poll do nothing, and the
 * in-flight flag is cleared so the next start can poll at once.
 */
fun stopProgressPollingByAndroid() {
  progressPollGeneration = progressPollGeneration + 1
  progressPollInFlight = false
  if (!numberEquals(progressPollTimer, 0)) {
    clearTimeout(progressPollTimer)
    progressPollTimer = 0
  }
}

/**
 * Schedules the next poll only while this generation is still current, the state is casting and
 * the media is not an image.
 */
fun scheduleProgressPollingByAndroid(generation: Number) {
  if (!numberEquals(generation, progressPollGeneration) || stateValue != "casting") {
    return
  }
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) {
    return
  }
  // Clearing an existing handle keeps at most one scheduled poll.
  if (!numberEquals(progressPollTimer, 0)) {
    clearTimeout(progressPollTimer)
  }
  progressPollTimer = setTimeout(
    {
      // The handle is reset before polling so the next schedule does not try to clear a timer that
      // has already fired.
      progressPollTimer = 0
      pollProgressSnapshotByAndroid(generation)
    },
    progressPollIntervalMs
  )
}

/**
 * Asks the receiver for position once and schedules the next poll from the callback, so polls
 * never overlap and are one interval apart after each answer.
 */
fun pollProgressSnapshotByAndroid(generation: Number) {
  if (!numberEquals(generation, progressPollGeneration) || stateValue != "casting") {
    return
  }
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) {
    return
  }
  // If a previous request is still running, this tick is moved to the next interval instead of
  // sending a second request.
  if (progressPollInFlight) {
    scheduleProgressPollingByAndroid(generation)
    return
  }
  progressPollInFlight = true
  val deviceId = currentCastDeviceIdByAndroid()
  // The volume generation at request time decides whether this snapshot's volume may be applied
  // when it returns.
  val generationAtRequest = volumeRequestGeneration
  CastScreenNative.getSessionSnapshotAsync(
    success@{ resultJson ->
      if (!numberEquals(generation, progressPollGeneration)) {
        return@success
      }
      progressPollInFlight = false
      // Recorded so the first poll that learns the duration can trigger a full panel refresh
      // instead of a progress-only one.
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
      // The transport state is checked even when the position could not be applied, so a STOPPED
      // receiver can still finish the item.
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
      scheduleProgressPollingByAndroid(generation)
    }
  )
}

/**
 * Stopping first and then advancing the generation again makes every earlier poll stale; the first
 * poll runs at once and later ones follow the interval.
 */
fun startProgressPollingByAndroid() {
  stopProgressPollingByAndroid()
  if (stateValue != "casting") {
    return
  }
  val media = currentMedia
  if (media == null || isImageMediaSource(media)) {
    return
  }
  // Each start gets a fresh generation, so two starts in a row leave only the second one polling.
  progressPollGeneration += 1
  pollProgressSnapshotByAndroid(progressPollGeneration)
}

/**
 * Asks for position once, without scheduling or end-of-media handling, for example right after a
 * pause. It uses the current poll generation, so a later polling start or stop drops its result.
 */
fun syncProgressOnceByAndroid(forceRemember: Boolean = false) {
  if (isImageMediaSource(currentMedia)) {
    return
  }
  // Unlike the periodic poll this does not check the casting state, so it also works while paused.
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

/**
 * Rebuilds the device list from the native discovered-device JSON and merges duplicates. A
 * non-array result leaves the list unchanged, and a parse failure is only logged.
 */
fun syncDevicesFromNative() {
	try {
		val parsed = JSON.parse(CastScreenNative.getDiscoveredDevicesJson())
		// Items that are not objects or do not parse as devices are skipped.
		if (parsed !is UTSArray<*>) {
			return
		}
		val next = UTSArray<CastDevice>()
		for (item in parsed) {
			if (item is UTSJSONObject) {
				val device = deviceFromJson(JSON.stringify(item))
				if (device != null) {
					next.push(device)
				}
			}
		}
		// The whole list is replaced, so entries not in the native list are dropped.
		devices = mergeDeviceList(next)
	} catch (e: Throwable) {
		log("同步原生设备列表失败")
	}
}

/**
 * Adds or replaces one discovered device, re-merges duplicates, announces it and refreshes the
 * discovery view. Returns the parsed device, or null without any change when the JSON does not
 * parse.
 */
fun upsertDiscoveredDeviceFromJson(jsonText: String): CastDevice? {
	val device = deviceFromJson(jsonText)
	if (device != null) {
		val dedupKey = deviceDedupKey(device)
		// 同一设备可能以不同 id 上报，按 id 或去重键匹配已有条目
		val index = devices.findIndex(fun(item: CastDevice): Boolean {
			return item.id == device.id || deviceDedupKey(item) == dedupKey
		})
		if (index >= 0) {
			devices.splice(index, 1, device)
		} else {
			devices.push(device)
		}
		// Re-merging after the replace collapses entries that now share a dedup key.
		devices = mergeDeviceList(devices)
		emit("deviceFound", device)
		emit("deviceListChange", devices)
		refreshMinimalDiscoverySnapshotByAndroid()
	}
	return device
}

/**
 * Serializes media for the native cast call with defaults filled in. An explicit mediaKind is sent
 * as given; otherwise image is checked before audio, and everything else counts as video.
 */
fun mediaToJson(media: CastMediaSource): String {
	// The detected kind picks the default title and is sent only when the media has no mediaKind
	// of its own.
	val mediaKind = if (isImageMediaSource(media)) "image" else if (isAudioMediaSource(media)) "audio" else "video"
	val defaultTitle = if (mediaKind == "image") "投屏图片" else if (mediaKind == "audio") "投屏音频" else "投屏视频"
	// textTrackFailurePolicy defaults to continue-media, so a text-track problem does not stop the
	// media unless fail-cast was chosen.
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

/**
 * Builds a media source from a panel item given as an object or as JSON text. An item without a
 * URL gives null. The start position is resolved from storage before returning.
 */
fun mediaSourceFromPanelObject(raw: Any?, fallbackTitle: String?): CastMediaSource? {
	val item = panelObjectFromAny(raw)
	if (item == null) {
		return null
	}
	// A missing or blank URL rejects the item, so nothing uncastable reaches startCast.
	val url = jsonString(item["url"]).trim()
	if (url.length == 0) {
		return null
	}
	// Title order: the item's title, then the caller's fallback, then the item's label, then a
	// default video title.
	var title = jsonString(item["title"]).trim()
	val label = jsonString(item["label"]).trim()
	if (title.length <= 0) {
		if (fallbackTitle != null && fallbackTitle.length > 0) {
			title = fallbackTitle
		} else if (label.length > 0) {
			title = label
		} else {
			title = "投屏视频"
		}
	}
	// A missing MIME type is filled below from the detected kind.
	var mimeType = jsonString(item["mimeType"], "")
	val mediaKindText = jsonString(item["mediaKind"], "").toLowerCase()
	// Kind detection gets lowercased URL and MIME type, matching isAudioMediaSource and
	// isImageMediaSource.
	val isImage = isLikelyImageMediaSource(url.toLowerCase(), mimeType.toLowerCase(), mediaKindText)
	val isAudio = isLikelyAudioMediaSource(url.toLowerCase(), mimeType.toLowerCase(), mediaKindText)
	val textTracks = parsePanelTextTracks(item["textTracks"])
	val mediaKind = if (isImage) "image" else if (isAudio) "audio" else "video"
	if (mimeType.length <= 0) {
		// Same defaults as defaultMimeTypeForMedia: image/jpeg, then audio/mpeg, else video/mp4.
		mimeType = if (isImage) "image/jpeg" else if (isAudio) "audio/mpeg" else "video/mp4"
	}
	val poster = jsonString(item["poster"])
	val duration = jsonNumber(item, "duration", 0)
	val startPosition = jsonNumber(item, "startPosition", 0)
	// 未提供 resumeKey 时以条目 id 作为续播标识
	val resumeKey = jsonString(item["resumeKey"], jsonString(item["id"]))
	val extras = item["extras"]
	val preferredTextTrackId = jsonString(item["preferredTextTrackId"])
	// Any value other than exactly "fail-cast" becomes continue-media.
	val textTrackFailurePolicy = if (jsonString(item["textTrackFailurePolicy"]) == "fail-cast") "fail-cast" else "continue-media"
	val media = CastMediaSource(url, resumeKey, mediaKind, title, mimeType, poster, duration, startPosition, null, extras, textTracks, preferredTextTrackId, textTrackFailurePolicy)
	// The item's own start position is passed as the explicit position, so it beats saved
	// progress. For item start 30 and stored 90 the result is 30; only an item start of 0 lets 90
	// be used.
	resolveAndroidStartPosition(media, media.startPosition ?: 0)
	return media
}

/**
 * Round-trips the raw value through JSON into text-track objects; null, empty or unparsable input
 * gives an empty list.
 */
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

/**
 * Returns an object that is already a JSON object as-is; otherwise parses its string form, and if
 * that throws, tries stringify followed by parse.
 */
fun panelObjectFromAny(raw: Any?): UTSJSONObject? {
	if (raw == null) {
		return null
	}
	if (raw is UTSJSONObject) {
		return raw
	}
	// If the first parse succeeds but yields a non-object, the result is null without a second
	// attempt.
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
		// The second attempt runs only when parsing the string form threw.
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

/**
 * Gives a media without a resume key the selected episode's key, or failing that its id, but only
 * when the media URL equals that episode's URL. The media object is changed in place.
 */
fun inheritAndroidPanelResumeIdentity(media: CastMediaSource, options: CastPanelOptions?) {
	if ((media.resumeKey ?: "").trim().length > 0 || options == null || options.episodes == null) {
		return
	}
	// A missing currentEpisodeIndex means episode 0; an out-of-range index changes nothing.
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
	// The episode's resumeKey wins over its id; if both are blank the media gets "".
	val itemResumeKey = if (item.resumeKey == null) "" else item.resumeKey!!.trim()
	val itemId = if (item.id == null) "" else item.id!!.trim()
	media.resumeKey = if (itemResumeKey.length > 0) itemResumeKey else itemId
}

/**
 * Returns the media the panel is asking for: options.media if set (after taking over the episode's
 * resume identity and resolving its start with options.currentTime as explicit), else the selected
 * episode, else null. It reads storage and changes options.media on every call.
 */
fun panelRequestedMediaByAndroid(options: CastPanelOptions?): CastMediaSource? {
	if (options != null && options.media != null) {
		val media = options.media!!
		inheritAndroidPanelResumeIdentity(media, options)
		// options.currentTime is the explicit start here, so a positive panel time beats saved
		// progress.
		resolveAndroidStartPosition(media, options.currentTime ?: 0)
		return media
	}
	// An empty list or an index outside it gives null.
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

/**
 * Compares trimmed URLs only; a blank URL never counts as the same media.
 */
fun isSamePanelMediaByAndroid(left: CastMediaSource?, right: CastMediaSource?): Boolean {
	if (left == null || right == null) {
		return false
	}
	val leftUrl = jsonString(left.url).trim()
	val rightUrl = jsonString(right.url).trim()
	return leftUrl.length > 0 && leftUrl == rightUrl
}

/**
 * Non-null only when something is already cast and the panel asks for a different URL; the panel
 * treats this as media waiting to replace the current one.
 */
fun panelReplacementMediaByAndroid(options: CastPanelOptions?): CastMediaSource? {
	val requested = panelRequestedMediaByAndroid(options)
	val current = currentMedia
	if (current != null && requested != null && !isSamePanelMediaByAndroid(current, requested)) {
		return requested
	}
	return null
}

/**
 * A replacement wins. Otherwise only the minimal style starts the requested media when nothing is
 * cast yet; the classic style waits for a user action.
 */
fun panelAutoStartMediaByAndroid(options: CastPanelOptions?): CastMediaSource? {
	val replacement = panelReplacementMediaByAndroid(options)
	if (replacement != null) {
		return replacement
	}
	// Auto-start on the minimal panel applies only before anything has been cast.
	if (currentMedia == null && normalizedPanelStyleByAndroid(options) == "minimal") {
		return panelRequestedMediaByAndroid(options)
	}
	return null
}

/**
 * Duration order: the live duration, then the current media's declared duration (both only while
 * something is cast), then options.duration, then the requested media's duration, else 0.
 */
fun resolvePanelDurationByAndroid(options: CastPanelOptions?, panelCurrentMedia: CastMediaSource?, panelMedia: CastMediaSource?): Number {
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

/**
 * Title order: the requested media's title, then options.mediaTitle, then the current media's
 * title, then a default video title.
 */
fun panelFallbackMediaTitle(): String {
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
 * Cycles dark to light to auto to dark; null or any other value goes to dark.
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

/**
 * Creates dark-theme options when no panel options exist, so a theme toggle always has somewhere
 * to store its result.
 */
fun ensureActivePanelOptions(): CastPanelOptions {
	if (activePanelOptions == null) {
		activePanelOptions = CastPanelOptions(theme = "dark")
	}
	return activePanelOptions!!
}

/**
 * Stores the chosen quality's id, or its label when the id is blank; a missing quality object or
 * missing panel options changes nothing.
 */
fun updateActivePanelQuality(payload: UTSJSONObject) {
	if (activePanelOptions == null) {
		return
	}
	val quality = panelObjectFromAny(payload["quality"])
	if (quality == null) {
		return
	}
	val id = jsonString(quality["id"]).trim()
	val label = jsonString(quality["label"]).trim()
	// If both id and label are blank the current quality becomes "".
	activePanelOptions!!.currentQuality = if (id.length > 0) id else label
}

/**
 * Anything other than "minimal" counts as classic.
 */
fun normalizedPanelStyleByAndroid(options: CastPanelOptions?): String {
	if (options != null && options.panelStyle == "minimal") {
		return "minimal"
	}
	return "classic"
}

fun defaultPanelPlaybackRatesByAndroid(): UTSArray<Number> {
	return _uA<Number>(0.5, 1.0, 1.5, 2.0)
}

/**
 * Drops non-positive rates and near-duplicates within 0.0001 and keeps the order. For example [1,
 * 1.00001, -1, 2] gives [1, 2]; an empty or all-invalid list gives the defaults 0.5, 1, 1.5, 2.
 */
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

/**
 * Returns "unsupported" when rate control is hidden, nothing can be cast or the media is an image;
 * "unknown" when there is no device or its rate list is unknown; otherwise "supported" if the
 * device supports any offered rate other than the current one.
 */
fun playbackRateSupportByAndroid(options: CastPanelOptions?): String {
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
	val supportedRates = device.supportedPlaybackRates
	if (supportedRates == null) {
		return "unknown"
	}
	// For offered [0.5, 1, 1.5, 2], current 1 and device [1, 2], the rate 2 matches, so
	// "supported"; with device [1] only the current rate matches, so "unsupported".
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

/**
 * A blank label falls back to the default speed label.
 */
fun playbackRateLabelByAndroid(options: CastPanelOptions?): String {
	val label = (options?.playbackRateLabel ?: "").trim()
	if (label.length > 0) {
		return label
	}
	return "倍速"
}

/**
 * Chooses the detecting or unsupported text by support state, with built-in defaults when the
 * option is blank.
 */
fun playbackRateDisabledTextByAndroid(options: CastPanelOptions?, support: String): String {
    val rawText = if (support == "unknown") options?.playbackRateDetectingText ?: "" else options?.playbackRateUnsupportedText ?: ""
    val text = rawText.trim()
    if (text.length > 0) return text
    return if (support == "unknown") "检测中" else "不支持"
}

/**
 * Serializes at most three quick actions. Entries with a blank id or title are skipped and do not
 * count toward the three. visible defaults to true and disabled to false.
 */
fun serializePanelQuickActionsByAndroid(options: CastPanelOptions?): String {
    val source = options?.minimalQuickActions ?: null
    val list = UTSArray<UTSJSONObject>()
    if (source != null) {
        for (index in source.indices) {
            // The limit is checked before each entry, so a fourth valid action is never read.
            if (list.length >= 3) break
            val action = source[index]
            val id = action.id.trim()
            val title = action.title.trim()
            if (id.length == 0 || title.length == 0) continue
            // value and disabledText become "" when missing so the native side always gets
            // strings.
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

/**
 * An explicit currentQuality wins; otherwise the first item marked selected gives its id, or its
 * label when the id is blank; otherwise "".
 */
fun panelCurrentQualityByAndroid(options: CastPanelOptions?): String {
    val explicit = options?.currentQuality ?: ""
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

/**
 * Returns null for an index outside the episode list or when there are no panel options; otherwise
 * builds the media with the episode title as fallback.
 */
fun panelEpisodeMediaByAndroid(index: Number): CastMediaSource? {
    val episodes = activePanelOptions?.episodes ?: null
    if (episodes == null || index < 0 || index >= episodes.length) return null
    return mediaSourceFromPanelObject(JSON.stringify(episodes[index]), episodes[index].title)
}

/**
 * Records an episode-switch failure as lastError and emits it. Unlike failWithCallbacks it does
 * not move the session to "error". episodeIndex is included only for a real target, not for -1.
 */
fun panelSwitchErrorByAndroid(code: Number, message: String, targetIndex: Number, reason: String) {
    var detail = _uO(
        "reason" to reason,
        "generation" to panelSwitchGeneration,
        "message" to message
    )
    // A target of -1 (auto-start or device selection) keeps the detail without an episode index.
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

/**
 * -1 is the "nothing queued" marker.
 */
fun clearPanelQueuedEpisodeByAndroid() {
    panelQueuedEpisodeIndex = -1
    panelQueuedEpisodeReason = ""
    panelQueuedEpisodeMedia = null
}

/**
 * Queues one switch and shows it as loading; a second call overwrites the first, so tapping 3 then
 * 4 during a switch runs only 4.
 */
fun queuePanelEpisodeSwitchByAndroid(targetIndex: Number, reason: String, media: CastMediaSource) {
    panelQueuedEpisodeIndex = targetIndex
    panelQueuedEpisodeReason = reason
    panelQueuedEpisodeMedia = media
    panelPendingEpisodeIndex = targetIndex
    refreshPanelEpisodeSwitchUiByAndroid(reason, "loading", targetIndex)
}

/**
 * Runs the queued switch, if any, after a start finished or failed.
 */
fun drainPanelQueuedEpisodeByAndroid() {
    if (panelQueuedEpisodeIndex < 0) return
    val index = panelQueuedEpisodeIndex
    val reason = panelQueuedEpisodeReason
    val media = panelQueuedEpisodeMedia
    clearPanelQueuedEpisodeByAndroid()
    // The pending index is cleared so the queued request is not rejected as already pending.
    panelPendingEpisodeIndex = -1
    requestPanelEpisodeSwitchByAndroid(index, reason, media)
}

/**
 * Advancing the generation makes callbacks from an earlier selection be ignored, and frees the
 * selection slot.
 */
fun invalidatePanelDeviceSelectionByAndroid() {
    panelDeviceSelectionGeneration += 1
    panelPendingDeviceId = ""
    panelDeviceSelectionInFlight = false
}

/**
 * All four must hold, so a connect result that arrives after the panel was hidden, or after
 * another selection began, is dropped.
 */
fun isCurrentPanelDeviceSelectionByAndroid(generation: Number, deviceId: String): Boolean {
    return numberEquals(generation, panelDeviceSelectionGeneration) &&
        panelDeviceSelectionInFlight &&
        panelPendingDeviceId == deviceId &&
        activePanelOptions != null
}

/**
 * Records the error and emits it but leaves stateValue to the caller.
 */
fun panelDeviceSelectionErrorByAndroid(code: Number, message: String, deviceId: String) {
    lastError = CastFailImpl(code, _uO(
        "reason" to "device-selection",
        "generation" to panelDeviceSelectionGeneration,
        "deviceId" to deviceId,
        "message" to message
    ))
    emit("error", lastError)
}

/**
 * Updates the panel for a device-selection phase. On success it leaves connection-first mode and
 * stops the discovery the minimal panel started. The minimal style tries an incremental native
 * update first; a false return falls back to a full refresh.
 */
fun refreshPanelDeviceSelectionByAndroid(phase: String, targetDeviceId: String, message: String = "") {
    if (phase == "success") {
        minimalConnectionFirstActiveByAndroid = false
        // Discovery started by the user is not stopped here, only discovery this panel owns.
        if (minimalConnectionFirstOwnsDiscoveryByAndroid && discovering) {
            minimalConnectionFirstOwnsDiscoveryByAndroid = false
            stopDiscoveryByAndroid(null)
        } else {
            minimalConnectionFirstOwnsDiscoveryByAndroid = false
        }
    }
    val options = activePanelOptions
    // The full refresh also follows a successful incremental update when the phase is success, so
    // the whole panel shows the new device and media.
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
    // Classic panels, or a refused incremental update, get a full refresh.
    refreshBuiltinPanelSnapshot()
}

/**
 * Connects the device chosen in the panel and then starts the panel's media on it. Only one
 * selection runs at a time, and an unknown device fails with 9030005 before any native call.
 */
fun requestPanelDeviceSelectionByAndroid(deviceId: String) {
    if (activePanelOptions == null || deviceId.length == 0 || panelDeviceSelectionInFlight) return
    // The device list is refreshed first so the id is looked up in the newest native list.
    syncDevicesFromNative()
    val device = findDevice(deviceId)
    if (device == null) {
        panelDeviceSelectionErrorByAndroid(9030005, "未找到投屏设备，请重新扫描", deviceId)
        refreshPanelDeviceSelectionByAndroid("failure", deviceId, "未找到投屏设备，请重新扫描")
        return
    }
    // The generation and the earlier session values are captured so a failed connect can restore
    // the earlier device's state.
    panelDeviceSelectionGeneration += 1
    val requestGeneration = panelDeviceSelectionGeneration
    val previousDeviceId = currentCastDeviceIdByAndroid()
    val previousVolume = volumeValue
    val previousVolumeKnown = volumeKnownValue
    val previousState = stateValue
    val previousMedia = currentMedia
    // Progress polling is restarted after a failed connect only if the earlier session was casting
    // non-image media.
    val shouldRestorePosition = previousState == "casting" && previousMedia != null && !isImageMediaSource(previousMedia)
    panelPendingDeviceId = deviceId
    panelDeviceSelectionInFlight = true
    stopProgressPollingByAndroid()
    invalidatePanelVolumeQueueByAndroid()
    invalidateVolumeRequestsByAndroid()
    resetVolumeStateByAndroid()
    // The connecting state blocks panel volume presses and queued volume sending until this
    // finishes.
    stateValue = "connecting"
    emit("connectStart", _uO("device" to device, "source" to "builtinPanel"))
    refreshPanelDeviceSelectionByAndroid("loading", deviceId)
    // Both callbacks first check that this selection is still the current one and return
    // otherwise.
    CastScreenNative.connectDevice(deviceId, { _ ->
        // Ignore callbacks from a selection that has since been superseded
        if (!isCurrentPanelDeviceSelectionByAndroid(requestGeneration, deviceId)) {
            return@connectDevice
        }
        // Volume state is reset again because results from the old device may have arrived while
        // connecting.
        invalidatePanelVolumeQueueByAndroid()
        invalidateVolumeRequestsByAndroid()
        resetVolumeStateByAndroid()
        currentDevice = device
        device.connected = true
        synchronizeVolumeByAndroid()
        stateValue = "connected"
        emit("connected", currentDevice)
        // A selection is complete only when casting starts; the media is the replacement or, for a
        // minimal panel with nothing cast, the requested media.
        val startupMedia = panelAutoStartMediaByAndroid(activePanelOptions)
        if (startupMedia != null && isHttpMedia(startupMedia)) {
            // The start runs as a tracked switch with target -1 and reason device-selection, and
            // its callbacks end the selection.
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
        // Connected but nothing to cast: the device stays assigned while the selection is reported
        // as failed with 9030007.
        panelDeviceSelectionInFlight = false
        panelDeviceSelectionErrorByAndroid(9030007, "当前面板缺少接收端可访问的 http/https 媒体地址", deviceId)
        refreshPanelDeviceSelectionByAndroid("failure", deviceId, "当前面板缺少接收端可访问的 http/https 媒体地址")
    }, { code, message ->
        if (!isCurrentPanelDeviceSelectionByAndroid(requestGeneration, deviceId)) {
            return@connectDevice
        }
        panelDeviceSelectionInFlight = false
        // On connect failure the earlier device's session is restored if it is still current;
        // otherwise the state falls back to connected or idle.
        val restored = restoreConnectSessionByAndroid(previousDeviceId, previousVolume, previousVolumeKnown, previousState, shouldRestorePosition)
        if (!restored) {
            resetVolumeStateByAndroid()
            stateValue = if (currentDevice == null) "idle" else "connected"
        }
        panelDeviceSelectionErrorByAndroid(code, message, deviceId)
        refreshPanelDeviceSelectionByAndroid("failure", deviceId, message)
    })
}

/**
 * Switches to an episode by index. Out-of-range targets are ignored. The target's remembered
 * position is resolved first, then the switch is queued while another switch or start runs,
 * ignored if that episode is already playing, rejected with 9030005 without a device, or started
 * as a new tracked switch.
 */
fun requestPanelEpisodeSwitchByAndroid(targetIndex: Number, reason: String, preferredMedia: CastMediaSource?) {
    val episodeCount = activePanelOptions?.episodes?.length ?: 0
    if (targetIndex < 0 || targetIndex >= episodeCount) return
    // A media passed by the caller wins over the episode list entry.
    val media = preferredMedia ?: panelEpisodeMediaByAndroid(targetIndex)
    if (media != null && isHttpMedia(media)) {
        // Resolved before queuing so a queued switch carries its remembered start position.
        resolveAndroidRememberedEpisodePosition(media)
        // While busy, a repeat of the pending target is dropped and anything else replaces the
        // queued one.
        if (panelSwitchInFlight || panelMediaStarting) {
            if (numberEquals(targetIndex, panelPendingEpisodeIndex)) {
                return
            }
            queuePanelEpisodeSwitchByAndroid(targetIndex, reason, media)
            return
        }
        // The current episode is never restarted through this path; an auto-next target is
        // confirmed + 1, so it never equals it.
        if (numberEquals(targetIndex, panelConfirmedEpisodeIndex)) return
        // A switch needs a connected device; the failure goes to the panel without changing the
        // session state.
        if (currentDevice == null) {
            val message = "请先连接投屏设备"
            panelSwitchErrorByAndroid(9030005, message, targetIndex, reason)
            refreshPanelEpisodeSwitchUiByAndroid(reason, "failure", targetIndex, message)
            return
        }
        // The new generation makes results from any earlier start be ignored.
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

/**
 * Starts the panel's media by itself after the panel is shown or a device connects, but only with
 * a device connected and no switch, start or device selection running.
 */
fun requestPanelAutoStartByAndroid(options: CastPanelOptions?) {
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

/**
 * Confirms a finished switch if its generation is still current: records the episode, moves a
 * queued target to pending, resets progress bookkeeping and writes the index back into the panel
 * options.
 */
fun commitPanelEpisodeSwitchByAndroid(generation: Number, targetIndex: Number) {
        if (!numberEquals(generation, panelSwitchGeneration)) {
            return
        }
        if (targetIndex >= 0) {
            panelConfirmedEpisodeIndex = targetIndex
        }
        // A queued switch stays visible as pending until drainPanelQueuedEpisodeByAndroid runs it.
        panelPendingEpisodeIndex = if (panelQueuedEpisodeIndex >= 0) panelQueuedEpisodeIndex else -1
        panelSwitchInFlight = false
        panelMediaStarting = false
        panelManualStopGeneration = -1
        // Confirmed progress starts over for the new item, so the end-of-media check cannot fire
        // on the previous item's position.
        panelLastConfirmedProgress = 0
        panelPlaybackCompleted = false
        // A target of -1 (auto-start or device selection) leaves the episode index unchanged.
        if (activePanelOptions !== null && targetIndex >= 0) {
            run {
                val _this = activePanelOptions; _this?.currentEpisodeIndex = targetIndex
            }
        }
    }

/**
 * Undoes the in-progress flags of a failed switch if its generation is still current, then
 * re-reads the receiver state.
 */
fun rollbackPanelEpisodeSwitchByAndroid(generation: Number) {
        if (!numberEquals(generation, panelSwitchGeneration)) {
            return
        }
        panelPendingEpisodeIndex = if (panelQueuedEpisodeIndex >= 0) panelQueuedEpisodeIndex else -1
        panelSwitchInFlight = false
        panelMediaStarting = false
        // Polling was stopped when the switch began, so it restarts here if the receiver is still
        // casting the old item.
        syncSessionSnapshot()
        if (stateValue == "casting") {
            startProgressPollingByAndroid()
        }
    }

/**
 * Order is queued, then pending, then confirmed, so repeated next taps step from the latest
 * request. For confirmed 2 and pending 3, next asks for 4.
 */
fun panelEpisodeIntentBaseByAndroid(): Number {
        if (panelQueuedEpisodeIndex >= 0) {
            return panelQueuedEpisodeIndex
        }
        if (panelPendingEpisodeIndex >= 0) {
            return panelPendingEpisodeIndex
        }
        return panelConfirmedEpisodeIndex
    }

/**
 * Handles panel media actions. It always emits customAction first, builds the media from "media"
 * or "mediaJson" and the quality media from "quality" or "qualityJson", and uses the quality media
 * when no plain media is given.
 */
fun handlePanelMediaAction(action: String, payload: UTSJSONObject) {
        emit(
            "customAction",
            _uO(
                "action" to action,
                "source" to "builtinPanel",
                "payload" to payload
            )
        )
        // Both keys are tried because the panel may send the media as an object or as JSON text.
        var panelMedia = mediaSourceFromPanelObject(payload.get("media"), panelFallbackMediaTitle())
        if (panelMedia === null) {
            panelMedia = mediaSourceFromPanelObject(payload.get("mediaJson"), panelFallbackMediaTitle())
        }
        var qualityMedia = mediaSourceFromPanelObject(payload.get("quality"), panelFallbackMediaTitle())
        if (qualityMedia === null) {
            qualityMedia = mediaSourceFromPanelObject(payload.get("qualityJson"), panelFallbackMediaTitle())
        }
        // A quality choice carries its own URL, so it can stand in as the media to start.
        if (panelMedia === null) {
            panelMedia = qualityMedia
        }
        when (action) {
            "previousEpisode", "nextEpisode", "selectEpisode" -> {
                // A missing index reads as -1, which the switch rejects as out of range.
                val selectedIndex = jsonNumber(payload, "index", -1)
                requestPanelEpisodeSwitchByAndroid(
                    if (action == "previousEpisode") (panelEpisodeIntentBaseByAndroid() - 1) else (if (action == "nextEpisode") (panelEpisodeIntentBaseByAndroid() + 1) else selectedIndex),
                    action,
                    panelMedia
                )
                return
            }
            "selectQuality" -> {
                updateActivePanelQuality(payload)
            }
        }
        // Non-episode actions start the media right away when one was given; otherwise the panel
        // is just refreshed.
        if (panelMedia !== null) {
            if (action == "selectQuality") {
                val previousMedia = currentMedia
                if (previousMedia !== null) {
                    panelMedia.resumeKey = previousMedia.resumeKey
                    panelMedia.title = previousMedia.title
                    // A quality change keeps the current item's resume key, title and known
                    // duration, so only the URL changes.
                    panelMedia.duration = if (durationValue > 0) durationValue else previousMedia.duration
                    // Starting from the live position means a quality switch continues where
                    // playback was, and that explicit start beats saved progress.
                    panelMedia.startPosition = currentTimeValue
                }
            }
            // Called with no generation, so a failure here goes through failWithCallbacks and puts
            // the session into "error".
            startPanelMediaByAndroid(panelMedia)
            return
        }
        refreshBuiltinPanelSnapshot()
    }

/**
 * Casts media for the panel. A switchGeneration of -1 means an untracked start whose failures go
 * through failWithCallbacks; a tracked switch rolls back, reports through the panel and, for
 * device selection, ends the selection. Every path then drains the queued episode.
 */
fun startPanelMediaByAndroid(media: CastMediaSource, switchGeneration: Number = -1, targetEpisodeIndex: Number = -1, switchReason: String = "") {
        if (!isHttpMedia(media)) {
            panelMediaStarting = false
            if (switchGeneration >= 0) {
                rollbackPanelEpisodeSwitchByAndroid(switchGeneration)
                panelSwitchErrorByAndroid(9030007, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功", targetEpisodeIndex, switchReason)
                if (switchReason == "device-selection") {
                    panelDeviceSelectionInFlight = false
                    refreshPanelDeviceSelectionByAndroid("failure", panelPendingDeviceId, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功")
                } else {
                    refreshPanelEpisodeSwitchUiByAndroid(switchReason, "failure", targetEpisodeIndex, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功")
                }
            } else {
                // The untracked case has no caller callbacks, so the failure shows up as state,
                // event and panel only.
                failWithCallbacks(null, null, 9030007, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功")
            }
            // Even after a failure the queued switch is tried, so the latest user choice is not
            // lost.
            drainPanelQueuedEpisodeByAndroid()
            return
        }
        if (currentDevice === null) {
            panelMediaStarting = false
            if (switchGeneration >= 0) {
                rollbackPanelEpisodeSwitchByAndroid(switchGeneration)
                panelSwitchErrorByAndroid(9030005, "请先连接投屏设备", targetEpisodeIndex, switchReason)
                if (switchReason == "device-selection") {
                    panelDeviceSelectionInFlight = false
                    refreshPanelDeviceSelectionByAndroid("failure", panelPendingDeviceId, "请先连接投屏设备")
                } else {
                    refreshPanelEpisodeSwitchUiByAndroid(switchReason, "failure", targetEpisodeIndex, "请先连接投屏设备")
                }
            } else {
                failWithCallbacks(null, null, 9030005, "请先连接投屏设备")
            }
            drainPanelQueuedEpisodeByAndroid()
            return
        }
        // The outgoing item's position is saved before currentMedia changes.
        flushAndroidProgress()
        // Resolves the start again just before sending; the media's own start position is passed
        // as explicit, so an earlier-resolved value is kept.
        resolveAndroidStartPosition(media, media.startPosition ?: 0)
        panelMediaStarting = true
        // selectEpisode and device-selection refresh the panel through their own phase updates.
        if (switchReason != "selectEpisode" && switchReason != "device-selection") {
            refreshBuiltinPanelSnapshot()
        }
        CastScreenNative.startCast(mediaToJson(media), onSuccess@{
            // A newer switch has superseded this one; ignore the stale result.
            if (switchGeneration >= 0 && !numberEquals(switchGeneration, panelSwitchGeneration)) {
                return@onSuccess
            }
            // Success handling: the session takes this media, the panel options follow it, and
            // progress bookkeeping restarts for the new item.
            panelMediaStarting = false
            clearLastErrorAfterSuccessfulCommand()
            currentMedia = media
            // The panel options are made to point at the playing media so later panel refreshes do
            // not see it as a replacement.
            run {
                val _this = activePanelOptions
                if (_this !== null) {
                    _this.media = media
                    _this.mediaTitle = media.title
                    _this.currentTime = media.startPosition ?: 0
                }
            }
            currentTimeValue = media.startPosition ?: 0
            durationValue = media.duration ?: 0
            // Resetting the save throttle lets the first poll of the new item save at once.
            androidProgressLastSavedAt = 0
            androidProgressLastSavedPosition = -1
            stateValue = "casting"
            // Commit runs before the generic resets so a queued switch is kept as pending.
            if (switchGeneration >= 0) {
                commitPanelEpisodeSwitchByAndroid(switchGeneration, targetEpisodeIndex)
            }
            panelManualStopGeneration = -1
            panelLastConfirmedProgress = 0
            panelPlaybackCompleted = false
            emit("castStart", _uO(
                "device" to currentDevice,
                "media" to currentMedia,
                "source" to "builtinPanel"
            ))
            emit("stateChange", sessionState())
            // The new cast's volume is read and polling starts right away so the panel shows real
            // values.
            synchronizeVolumeByAndroid()
            startProgressPollingByAndroid()
            // A device selection ends only here, after the media has started.
            if (switchReason == "device-selection") {
                val targetDeviceId = panelPendingDeviceId
                panelDeviceSelectionInFlight = false
                refreshPanelDeviceSelectionByAndroid("success", targetDeviceId)
                panelPendingDeviceId = ""
            } else {
                refreshPanelEpisodeSwitchUiByAndroid(switchReason, "success", targetEpisodeIndex)
            }
            // The queued switch, if any, now runs against the confirmed state.
            drainPanelQueuedEpisodeByAndroid()
        }, fun(code: Number, message: String) {
            if (switchGeneration >= 0 && !numberEquals(switchGeneration, panelSwitchGeneration)) {
                return
            }
            // A tracked failure leaves the state to the rollback's fresh snapshot instead of
            // setting "error".
            if (switchGeneration >= 0) {
                rollbackPanelEpisodeSwitchByAndroid(switchGeneration)
                panelSwitchErrorByAndroid(code, message, targetEpisodeIndex, switchReason)
                if (switchReason == "device-selection") {
                    panelDeviceSelectionInFlight = false
                    refreshPanelDeviceSelectionByAndroid("failure", panelPendingDeviceId, message)
                } else {
                    refreshPanelEpisodeSwitchUiByAndroid(switchReason, "failure", targetEpisodeIndex, message)
                }
                drainPanelQueuedEpisodeByAndroid()
                return
            }
            // An untracked failure puts the session into "error" through failWithCallbacks.
            panelMediaStarting = false
            stopProgressPollingByAndroid()
            nativeErrorWithCallbacks(null, null)(code, message)
            drainPanelQueuedEpisodeByAndroid()
        })
    }

/**
 * Turns a native (code, message) failure into failWithCallbacks, so every native failure routed
 * through it also moves the session to "error".
 */
fun nativeErrorWithCallbacks(failCallback: Any?, complete: Any?): (code: Number, message: String) -> Unit {
        return fun(code: Number, message: String) {
            failWithCallbacks(failCallback, complete, code, message)
        }
    }

/**
 * Returns null when there are no appearance options; missing colors and data URI become "" and the
 * thumb icon is null when not set.
 */
fun serializePanelAppearanceByAndroid(options: CastPanelOptions?): Any? {
        val source = options?.appearance ?: return null
        return _uO(
            "progressColor" to (source.progressColor ?: ""),
            "progressTrackColor" to (source.progressTrackColor ?: ""),
            "episodeSelectedColor" to (source.episodeSelectedColor ?: ""),
            "progressThumbIcon" to (if (source.progressThumbIcon !== null) _uO(
                "type" to source.progressThumbIcon!!.type,
                "dataUri" to (source.progressThumbIcon!!.dataUri ?: "")
            ) else null)
        )
    }

/**
 * Builds the full panel payload from the panel options and the live session. Calling it
 * re-resolves the requested media, which reads storage and can change options.media.
 */
fun panelOptionsToJson(options: CastPanelOptions?): String {
  var requestedMediaSource = panelRequestedMediaByAndroid(options)
  var replacementMediaSource = panelReplacementMediaByAndroid(options)
  var effectiveMediaSource = requestedMediaSource ?: currentMedia
  val episodesList = options?.episodes ?: utsArrayOf<CastPanelMediaItem>()
  // While a replacement is waiting, the payload reports no current media, so the panel shows the
  // requested item as not yet cast.
  val mediaSource = if (replacementMediaSource != null) null else currentMedia
  val currentTitle = options?.mediaTitle ?: effectiveMediaSource?.title ?: "投屏媒体"
  // The live position is used only while the current media is being shown; otherwise the panel's
  // own currentTime is used.
  val currentTimeSeconds: Number = if (mediaSource != null) currentTimeValue else options?.currentTime ?: 0
  // The live duration is passed only while current media is shown, else the panel's options and
  // the requested media decide.
  val durationSeconds = resolvePanelDurationByAndroid(options, mediaSource, effectiveMediaSource)
  val panelStyle = normalizedPanelStyleByAndroid(options)
  val hasDanmakuControl = options != null && options.danmakuSupported == true && options.onDanmakuToggle != null
  // Support is worked out before the payload so the matching disabled text can be chosen.
  val playbackRateSupport = playbackRateSupportByAndroid(options)
  val playbackRateDisabledText = playbackRateDisabledTextByAndroid(options, playbackRateSupport)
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
 * The minimum is checked first, so a minimum above the maximum always gives the minimum. For
 * example (5, 0, 1) gives 1 and (-2, 0, 1) gives 0.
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

/**
 * Only a selectEpisode on the minimal panel uses the native incremental episode update; any other
 * reason, or a false return from that update, gets a full refresh.
 */
fun refreshPanelEpisodeSwitchUiByAndroid(
  reason: String,
  phase: String,
  targetIndex: Number,
  message: String = ""
) {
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

/**
 * Resets the minimal panel's episode-switch display to idle; a full refresh follows only when the
 * incremental update returns false, and the classic panel is left alone.
 */
fun clearPanelEpisodeSwitchUiByAndroid() {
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

/**
 * Every full refresh first reloads the device list from native, so the panel always shows the
 * current list.
 */
fun refreshBuiltinPanelSnapshot() {
  syncDevicesFromNative()
  CastScreenNative.refreshCastPanel(panelOptionsToJson(activePanelOptions), JSON.stringify(devices))
}

/**
 * Deferred with a 0 ms timeout so it runs after the current callback returns. It then checks again
 * that the minimal panel is visible, in connection-first mode, with no device and no discovery,
 * before starting one the panel owns.
 */
fun scheduleMinimalPanelAutoDiscoveryByAndroid() {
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
    // Both flags are set before starting so startDiscoveryByAndroid keeps the ownership.
    minimalConnectionFirstOwnsDiscoveryByAndroid = true
    minimalConnectionFirstDiscoveryStartPendingByAndroid = true
    // Searches for 12 seconds and clears the list first only when it is empty, so devices already
    // found stay on screen.
    startDiscoveryByAndroid(createInternalStartDiscoveryOptions(12000, numberEquals(devices.length, 0)))
    minimalConnectionFirstDiscoveryStartPendingByAndroid = false
    // If discovery did not start, ownership is dropped so hiding the panel does not stop someone
    // else's search.
    if (!discovering) {
      minimalConnectionFirstOwnsDiscoveryByAndroid = false
    }
  }, 0)
}

/**
 * The minimal panel gets a discovery-only update; the classic panel gets a full refresh.
 */
fun refreshMinimalDiscoverySnapshotByAndroid() {
  syncDevicesFromNative()
  if (normalizedPanelStyleByAndroid(activePanelOptions) == "minimal") {
    CastScreenNative.refreshMinimalCastPanelDiscovery(panelOptionsToJson(activePanelOptions), JSON.stringify(devices))
    return
  }
  refreshBuiltinPanelSnapshot()
}

/**
 * Without a known duration there is nothing to draw. The first poll that learns the duration
 * triggers a full refresh; later polls only update the progress bar.
 */
fun refreshBuiltinPanelProgressSnapshot(durationWasUnknown: Boolean = false) {
  if (durationValue <= 0) {
    return
  }
  // The panel layout depends on knowing the duration, so the first time it is known the whole
  // panel is redrawn.
  if (durationWasUnknown && durationValue > 0) {
    refreshBuiltinPanelSnapshot()
    return
  }
  // Lightweight progress-only update for regular polls.
  CastScreenNative.refreshCastPanelProgress(currentTimeValue.toDouble(), durationValue.toDouble())
}

/**
 * Shows "--%" while the volume is unknown. Otherwise the value is rounded half up: 0.456 gives
 * 45.6 + 0.5 = 46.1, which becomes "46%".
 */
fun panelVolumeText(): String {
  if (!volumeKnownValue) {
    return "--%"
  }
  // Clamped before and after scaling so the text always stays between 0% and 100%.
  val percent = clampPanelNumber(parseInt((clampPanelNumber(volumeValue, 0, 1) * 100 + 0.5).toString(10)), 0, 100).toString(10)
  return "$percent%"
}

fun refreshBuiltinPanelVolumeSnapshot() {
  CastScreenNative.refreshCastPanelVolume(panelVolumeText())
}

/**
 * Any state other than paused or stopped shows as casting with a pause button; stopped offers to
 * cast again.
 */
fun refreshBuiltinPanelPlaybackSnapshot() {
  val stateText = if (stateValue == "paused") "已暂停" else if (stateValue == "stopped") "已停止" else "投屏中"
  val buttonText = if (stateValue == "paused") "播放" else if (stateValue == "stopped") "继续投屏" else "暂停"
  CastScreenNative.refreshCastPanelPlaybackState(stateText, buttonText)
}

/**
 * Dispatches one panel action JSON. Each known action returns after handling, unknown actions are
 * ignored, and a parse failure emits panelActionParseError and redraws the panel.
 */
fun handlePanelAction(options: CastPanelOptions?, jsonText: String): Unit {
  try {
    val json = JSON.parse(jsonText)
    if (json is UTSJSONObject) {
      var action = jsonString(json["action"])
      // A manual refresh runs a new 12-second search.
      if (action == "refresh") {
        emit("customAction", _uO("action" to "refresh", "source" to "builtinPanel"))
        // In connection-first mode the refresh counts as the panel's own search, so hiding the
        // panel or a successful selection stops it.
        if (minimalConnectionFirstActiveByAndroid) {
          minimalConnectionFirstOwnsDiscoveryByAndroid = true
          minimalConnectionFirstDiscoveryStartPendingByAndroid = true
        }
        // Clearing before start empties the shown list, so only devices that answer this search
        // are listed.
        startDiscoveryByAndroid(createInternalStartDiscoveryOptions(12000, true))
        minimalConnectionFirstDiscoveryStartPendingByAndroid = false
        // A search that did not start gives up the panel's ownership at once.
        if (!discovering) {
          minimalConnectionFirstOwnsDiscoveryByAndroid = false
        }
        return
      }
      if (action == "selectDevice") {
        val deviceId = jsonString(json["deviceId"])
        emit("customAction", _uO("action" to "selectDevice", "deviceId" to deviceId, "source" to "builtinPanel"))
        // An empty device id is still reported to listeners but does not start a selection.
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
        // Business-defined quick actions are only forwarded as events with the current state,
        // device and media; nothing is changed here.
        emit("customAction", _uO("action" to "panelAction", "actionId" to jsonString(json["actionId"]), "kind" to jsonString(json["kind"], "custom"), "value" to jsonString(json["value"]), "source" to "builtinPanel", "state" to stateValue, "device" to currentDevice, "media" to currentMedia))
        return
      }
      if (action == "toggleTheme") {
        // The next theme is stored in the active options so the redraw and later payloads use it.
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
        // Both outcomes redraw the panel so the rate control shows the confirmed or unchanged
        // rate.
        setCastPlaybackRateByAndroid(SetCastPlaybackRateOptions(rate = targetRate, success = { _ ->
          refreshBuiltinPanelSnapshot()
        }, fail = { _ ->
          refreshBuiltinPanelSnapshot()
        }))
        return
      }
      // Danmaku toggling needs the business handler to confirm. Without support or a handler the
      // panel is told it is unsupported.
      if (action == "toggleDanmaku") {
        val target = activePanelOptions ?: options
        val handler = target?.onDanmakuToggle
        if (target == null || target.danmakuSupported != true || handler == null) {
          emit("customAction", _uO("action" to "toggleDanmaku", "supported" to false, "source" to "builtinPanel"))
          refreshBuiltinPanelSnapshot()
          return
        }
        // The requested value falls back to the opposite of nothing, that is the current setting,
        // when the panel sends none.
        val enabled = jsonBoolean(json, "enabled", target.danmakuEnabled == true)
        // Only the first of success, fail or a thrown error takes effect; for example a success
        // followed by a fail keeps the success.
        var handled = false
        val success = { ->
          if (!handled) {
            handled = true
            // A late confirmation for panel options that were replaced or hidden is ignored.
            if (activePanelOptions == target) {
              target.danmakuEnabled = enabled
              emit("customAction", _uO("action" to "toggleDanmaku", "enabled" to enabled, "confirmed" to true, "source" to "builtinPanel"))
              refreshBuiltinPanelSnapshot()
            }
          }
        }
        // A failure records error 9030009 with the handler's message, or a default one, and
        // redraws without changing the danmaku setting.
        val fail = { failMessage: Any? ->
          if (!handled) {
            handled = true
            val message = jsonString(failMessage, "")
            val error = CastFailImpl(9030009, if (message.length > 0) message else "业务未确认弹幕切换")
            lastError = error
            emit("error", error)
            refreshBuiltinPanelSnapshot()
          }
        }
        try {
          // An exception from the business handler goes through the same fail path.
          handler(enabled, success, fail)
        }
        catch (error: Throwable) {
          fail("弹幕切换回调异常：" + jsonString(error, "未知错误"))
        }
        return
      }
      // Play/pause button: a waiting replacement is started first, then paused resumes, stopped
      // casts again, and anything else pauses.
      if (action == "togglePlayback") {
        val replacementMedia = panelReplacementMediaByAndroid(options)
        // Starting a replacement is untracked, so a failure puts the session into "error".
        if (replacementMedia != null) {
          startPanelMediaByAndroid(replacementMedia)
          return
        }
        if (stateValue == "paused") {
          resumeCastByAndroid(null)
          return
        }
        // Casting again after a stop passes the old start position as explicit, so it begins where
        // the item first started, or at saved progress when that start was 0.
        if (stateValue == "stopped") {
          if (currentMedia != null) {
            // The stopped branch without current media falls back to starting whatever the panel
            // has selected.
            startPanelMediaByAndroid(currentMedia!!)
          } else {
            handlePanelMediaAction("startSelectedMedia", json)
          }
          return
        }
        pauseCastByAndroid(null)
        return
      }
      // Stop button: starts a waiting replacement or restarts a stopped item the same way as
      // above; otherwise it stops.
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
        // The minimal panel skips 10 seconds and the classic panel 15. At 8 s on the minimal panel
        // the target is 0.
        val skipSeconds = if (normalizedPanelStyleByAndroid(activePanelOptions) == "minimal") 10 else 15
        // With an unknown duration the upper bound is the current time, so a backward skip is
        // never clamped upward.
        seekCastByAndroid(createInternalSeekOptions(position = clampPanelNumber(currentTimeValue - skipSeconds, 0, if (durationValue > 0) {
          durationValue
        } else {
          currentTimeValue
        })))
        return
      }
      if (action == "seekForward") {
        // Same skip sizes as going back.
        val skipSeconds = if (normalizedPanelStyleByAndroid(activePanelOptions) == "minimal") 10 else 15
        // With an unknown duration the upper bound is current time + skip, so a forward skip is
        // not held back.
        seekCastByAndroid(createInternalSeekOptions(position = clampPanelNumber(currentTimeValue + skipSeconds, 0, if (durationValue > 0) {
          durationValue
        } else {
          currentTimeValue + skipSeconds
        })))
        return
      }
      if (action == "seekTo") {
        // The panel's reported duration replaces a positive one here before the target is clamped.
        val targetPosition = jsonNumber(json, "position", currentTimeValue)
        val targetDuration = jsonNumber(json, "duration", durationValue)
        if (targetDuration > 0) {
          durationValue = targetDuration
        }
        // With no known duration the bound is the larger of the target and the current time, so
        // the target is never cut.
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
      // A volume change made by the phone's hardware keys and reported by the panel. It is trusted
      // only when flagged known and between 0 and 1; otherwise the volume becomes unknown.
      if (action == "physicalVolumeChanged") {
        val rawVolume = json["volume"]
        // The volume generation is left alone, so a volume read already running may still apply
        // its result afterwards.
        if (jsonBoolean(json, "volumeKnown", false) && rawVolume != null) {
          val nextVolume = parseFloat(jsonString(rawVolume))
          if (!isNaN(nextVolume) && nextVolume >= 0 && nextVolume <= 1) {
            volumeValue = clampPanelNumber(nextVolume, 0, 1)
            volumeKnownValue = true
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
      // A failed hardware-key change may still report a known volume; that value is kept only when
      // flagged known and between 0 and 1.
      if (action == "physicalVolumeFailed") {
        val knownFromPayload = jsonBoolean(json, "volumeKnown", false)
        val rawVolume = json["volume"]
        // A missing volume reads as -1, which fails the range check and marks the volume unknown.
        val nextVolume: Number = if (rawVolume == null) -1 else parseFloat(jsonString(rawVolume))
        // NaN fails the comparisons, so unparsable text also ends up unknown.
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
        // Each press adds or removes one step; the queue collapses quick presses into one command.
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
        // The panel's disconnect also stops playback on the receiver.
        disconnectDeviceByAndroid(createInternalDisconnectOptions(stopRemote = true))
        return
      }
      if (action == "hide") {
        panelVisibleByAndroid = false
        // Only a search owned by the minimal panel is stopped; a search started elsewhere keeps
        // running.
        val releaseDiscovery = minimalConnectionFirstOwnsDiscoveryByAndroid && discovering
        minimalConnectionFirstOwnsDiscoveryByAndroid = false
        minimalConnectionFirstActiveByAndroid = false
        if (releaseDiscovery) {
          stopDiscoveryByAndroid(null)
        }
        // Ending the selection and volume queue makes callbacks from requests started by this
        // panel be ignored.
        invalidatePanelDeviceSelectionByAndroid()
        invalidatePanelVolumeQueueByAndroid()
        // With no active options, later panel callbacks and the selection check see the panel as
        // gone.
        activePanelOptions = null
        // Advancing the switch generation makes a running start's callbacks ignore their result.
        // Unlike hideCastPanelByAndroid this branch does not call the native hideCastPanel and
        // passes no caller callbacks.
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

/**
 * Replaces any earlier handler; only one platform handler is kept.
 */
fun registerCastPlatformEventHandlerByAndroid(handler: (CastEvent) -> Unit): Unit {
  platformEventHandler = handler
}

/**
 * Appends the callback for the event name, and "*" receives every event. Registering the same
 * callback twice stores it twice, so it runs twice. A null name or callback does nothing.
 */
fun onCastEvent(eventName: String?, callback: ((CastEvent) -> Unit)?): Unit {
  if (eventName != null && callback != null) {
    var callbacks = eventMap[eventName]
    if (callbacks == null) {
      callbacks = UTSArray<(CastEvent) -> Unit>()
    }
    // The list is stored back so a newly created list is kept in the map.
    callbacks!!.push(callback)
    eventMap.set(eventName, callbacks!!)
  }
}

/**
 * With a null callback every listener for the name is removed; otherwise only entries equal to
 * that callback are removed.
 */
fun offCastEvent(eventName: String?, callback: ((CastEvent) -> Unit)?): Unit {
  if (eventName == null) {
    return
  }
  // Removal compares function references, so a wrapper must be the same object that was
  // registered.
  if (callback == null) {
    eventMap.delete(eventName)
    return
  }
  val callbacks = eventMap[eventName]
  if (callbacks == null) {
    return
  }
  // A new filtered list replaces the old one, so a dispatch loop already running over the old list
  // is not affected.
  eventMap.set(eventName, callbacks.filter({ item_ ->
    item_ != callback
  }))
}

/**
 * Starts or restarts the module: sets debug logging, marks initialized, resets volume state and
 * the state to idle, and clears only a discovery error. The connected device and current media are
 * left as they are.
 */
fun initCastByAndroid(options: InitCastOptions): Unit {
  debugEnabled = options.debug == true
  initialized = true
  // Both volume generations are advanced so results from before the init are dropped.
  invalidatePanelVolumeQueueByAndroid()
  invalidateVolumeRequestsByAndroid()
  resetVolumeStateByAndroid()
  clearTransientDiscoveryError()
  stateValue = "idle"
  // The ready event and the success callback each get a new capabilities object.
  emit("ready", capabilities())
  okWithCallbacks(options.success, options.complete, _uO("initialized" to true, "capabilities" to capabilities()))
  // Optional discovery runs after success has already been reported and clears the device list
  // first.
  if (options.autoStartDiscovery == true) {
    startDiscoveryByAndroid(createInternalStartDiscoveryOptions(timeoutMs = options.discoveryTimeoutMs, clearBeforeStart = true))
  }
}

/**
 * Builds the capability object and also passes it to the success and complete callbacks.
 */
fun getCastCapabilitiesByAndroid(options: GetCastCapabilitiesOptions?): CastCapabilities {
  val result = capabilities()
  okWithCallbacks(options?.success, options?.complete, result)
  return result
}

// ======================== Android-only 发现/设备 APIs ========================
fun startDiscoveryByAndroid(options: StartDiscoveryOptions) {
	// Starts a discovery round: advances the discovery generation, optionally clears the list,
	// reports discoveryStart and then either fetches one device from a manual description URL or
	// starts a network search. Success means the search started, not that it found anything.
	val startedFromMinimalConnectionMode = minimalConnectionFirstDiscoveryStartPendingByAndroid
	if (!startedFromMinimalConnectionMode) {
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
	}
	// Every callback below captured this generation and does nothing once a newer start or a stop
	// has advanced it.
	androidDiscoveryGeneration = androidDiscoveryGeneration + 1
	val activeGeneration = androidDiscoveryGeneration
	// Clearing is the default unless clearBeforeStart is explicitly false; it also makes running
	// volume requests stale.
	if (options.clearBeforeStart != false) {
		devices = (UTSArray<CastDevice>())
		invalidateVolumeRequestsByAndroid()
	}
	initialized = true
	// A discovery error left from before is cleared so the new search starts from a clean state.
	clearTransientDiscoveryError()
	discovering = true
	stateValue = "discovering"
	log("开始搜索投屏设备")
	// The event reports a 12000 ms timeout when none was given, the same default passed to the
	// native search below.
	emit("discoveryStart", _uO("timeoutMs" to (options.timeoutMs ?: 12000)))
	val manualDeviceDescriptionUrl = options.manualDeviceDescriptionUrl ?: ""
	val fail = options.fail
	val complete = options.complete
	// The failure closure is built once and wrapped below so only this round's errors reach the
	// caller.
	val discoveryError = nativeDiscoveryErrorWithCallbacks(fail, complete)
	// 只处理本轮搜索的回调，过期的回调直接忽略
	val errCb: (Number, String) -> Unit = { code, msg ->
		if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
			discoveryError(code, msg)
		}
	}
	// A non-blank manual URL skips network scanning and asks the native side for that one device.
	if (manualDeviceDescriptionUrl.trim().isNotEmpty()) {
		// The device callback also completes the round: discovering ends and the state falls back
		// to idle, because no native stop event is used in this branch.
		val accepted = CastScreenNative.discoverDeviceByDescriptionUrl(manualDeviceDescriptionUrl, options.clearBeforeStart != false, activeGeneration.toLong(), { deviceJson ->
			if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
				upsertDiscoveredDeviceFromJson(deviceJson)
				// Discovery is marked finished here because this branch passes no discovery-state
				// callback.
				discovering = false
				minimalConnectionFirstOwnsDiscoveryByAndroid = false
				if (stateValue == "discovering") {
					stateValue = "idle"
				}
				emit("discoveryStop", _uO("stopped" to true, "manualDeviceDescriptionUrl" to manualDeviceDescriptionUrl))
				refreshMinimalDiscoverySnapshotByAndroid()
			}
		}, null, errCb)
		// When accepted, success is reported immediately; when refused, only local flags are reset
		// and this code calls no caller callback.
		if (accepted) {
			refreshMinimalDiscoverySnapshotByAndroid()
			okWithCallbacks(options.success, options.complete, _uO("discovering" to true, "manualDeviceDescriptionUrl" to manualDeviceDescriptionUrl))
		} else {
			// The state stays "discovering" on refusal, because only the flags are reset.
			discovering = false
			minimalConnectionFirstOwnsDiscoveryByAndroid = false
			refreshMinimalDiscoverySnapshotByAndroid()
		}
		return
	}
	// Network search with the app context and the timeout; found devices and start/stop events are
	// passed on only while this round is current.
	val started = CastScreenNative.startDiscovery(UTSAndroid.getAppContext(), (options.timeoutMs ?: 12000).toLong(), options.clearBeforeStart != false, activeGeneration.toLong(), { deviceJson ->
		if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
			upsertDiscoveredDeviceFromJson(deviceJson)
		}
	}, { state ->
		if (numberEquals(activeGeneration, androidDiscoveryGeneration)) {
			handleNativeDiscoveryState(state)
		}
	}, errCb)
	// The refused case again calls no caller callback here and resets only the local flags.
	if (started) {
		refreshMinimalDiscoverySnapshotByAndroid()
		okWithCallbacks(options.success, options.complete, _uO("discovering" to true))
	} else {
		discovering = false
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
		refreshMinimalDiscoverySnapshotByAndroid()
	}
}

/**
 * Advances the discovery generation before the native stop, so late callbacks from the stopped
 * round are dropped.
 */
fun stopDiscoveryByAndroid(options: CastActionOptions?) {
	// Also used internally with null options by the panel when it releases a search it owned.
	androidDiscoveryGeneration = androidDiscoveryGeneration + 1
	CastScreenNative.stopDiscovery()
	discovering = false
	minimalConnectionFirstOwnsDiscoveryByAndroid = false
	// Only the "discovering" state changes, to connected or idle depending on whether a device is
	// assigned.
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

/**
 * Returns the list after a fresh native sync; the same array goes to the success callback and the
 * caller.
 */
fun getDiscoveredDevicesByAndroid(options: GetDiscoveredDevicesOptions?): UTSArray<CastDevice> {
	syncDevicesFromNative()
	okWithCallbacks(options?.success, options?.complete, devices)
	return devices
}

// ======================== 播放协调（Android-only）========================
fun showCastPanelByAndroid(options: CastPanelOptions?) {
	// Shows the cast panel. With useBuiltinUI false it only emits events for a business-drawn
	// panel. Otherwise it needs an Activity, keeps episode state while a switch, start or
	// selection is running, syncs devices, session and volume, and then opens the native panel.
	val wasPanelVisible = panelVisibleByAndroid
	// The built-in panel is used unless useBuiltinUI is explicitly false.
	val useBuiltinUI = options?.useBuiltinUI != false
	emit("panelShow", _uO("useBuiltinUI" to useBuiltinUI, "title" to (options?.title ?: "选择投屏设备"), "state" to stateValue, "searching" to discovering))
	// The business-panel path reports success without an Activity and without touching panel
	// state.
	if (!useBuiltinUI) {
		emit("customAction", _uO("action" to "showBusinessPanel", "source" to "api"))
		okWithCallbacks(options?.success, options?.complete, _uO("shown" to true, "builtin" to false))
		return
	}
	// A missing Activity fails through failWithCallbacks with code 9030003, which also sets the
	// session state to "error".
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		failWithCallbacks(options?.fail, options?.complete, 9030003, "展示投屏面板需要 Activity 上下文")
		return
	}
	// 切集、起播或选设备进行中时保留当前集数状态
	val confirmedEpisodeIndex = options?.currentEpisodeIndex ?: 0
	// While any start or selection is running, re-showing the panel keeps the pending and
	// confirmed indexes those callbacks will update.
	val pendingPanelSwitch = panelSwitchInFlight || panelMediaStarting || panelDeviceSelectionInFlight
	activePanelOptions = options
	panelVisibleByAndroid = true
	// With nothing running, episode tracking starts over from the options' index and any
	// unfinished selection or queued switch is dropped.
	if (!pendingPanelSwitch) {
		invalidatePanelDeviceSelectionByAndroid()
		panelConfirmedEpisodeIndex = confirmedEpisodeIndex
		panelPendingEpisodeIndex = -1
		panelSwitchInFlight = false
		panelPlaybackCompleted = false
		clearPanelQueuedEpisodeByAndroid()
	}
	// The device list and session are refreshed before the first payload so the panel opens with
	// current values.
	syncDevicesFromNative()
	// Connection-first mode is decided only on first show; calling show again on an open panel
	// keeps its mode.
	if (!wasPanelVisible) {
		minimalConnectionFirstActiveByAndroid = normalizedPanelStyleByAndroid(options) == "minimal" && currentDevice == null
		minimalConnectionFirstOwnsDiscoveryByAndroid = false
	}
	// The receiver's state is read again only when something is being cast.
	if (currentMedia != null) {
		syncSessionSnapshot()
	}
	// Does nothing without a connected device.
	synchronizeVolumeByAndroid()
	// Panel actions go to handlePanelAction with the options captured here. When the panel reports
	// it is shown, success is reported, auto-start is tried and, on first show, the deferred
	// discovery is scheduled.
	val shown = CastScreenNative.showCastPanel(activity, panelOptionsToJson(options), JSON.stringify(devices), { action ->
		handlePanelAction(options, action)
	}, { _ ->
		panelVisibleByAndroid = true
		okWithCallbacks(options?.success, options?.complete, _uO("shown" to true, "builtin" to true))
		requestPanelAutoStartByAndroid(options)
		if (!wasPanelVisible) {
			scheduleMinimalPanelAutoDiscoveryByAndroid()
		}
	}, nativeErrorWithCallbacks(options?.fail, options?.complete))
	// If the native panel could not be shown, all panel state is reset the same way a hide does.
	if (!shown) {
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

/**
 * Hides the panel and resets all panel state: releases a search the minimal panel owned, ends the
 * volume queue and device selection, drops panel options and queued switches, and advances the
 * switch generation so a running start's callbacks ignore their result. Playback on the receiver
 * continues.
 */
fun hideCastPanelByAndroid(options: CastActionOptions?) {
	panelVisibleByAndroid = false
	// Only a search the panel started is stopped.
	val shouldStopMinimalDiscovery = minimalConnectionFirstOwnsDiscoveryByAndroid && discovering
	minimalConnectionFirstOwnsDiscoveryByAndroid = false
	minimalConnectionFirstActiveByAndroid = false
	if (shouldStopMinimalDiscovery) {
		stopDiscoveryByAndroid(null)
	}
	invalidatePanelVolumeQueueByAndroid()
	// The native panel is closed before the selection is ended.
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

/**
 * Connects a device by id for API callers. The earlier session is captured, polling and volume
 * state are reset, and on success the device is assigned, its volume read and the panel's media
 * auto-started if allowed. On failure the earlier session is restored if possible, otherwise the
 * state becomes "error".
 */
fun connectDeviceByAndroid(options: ConnectDeviceOptions) {
	syncDevicesFromNative()
	val device = findDevice(options.deviceId)
	if (device == null) {
		failWithCallbacks(options.fail, options.complete, 9030005, "未找到设备：${options.deviceId}")
		return
	}
	// Snapshot taken before any reset so restoreConnectSessionByAndroid can put it back on
	// failure.
	val previousDeviceId = currentCastDeviceIdByAndroid()
	val previousVolume = volumeValue
	val previousVolumeKnown = volumeKnownValue
	val previousState = stateValue
	val previousMedia = currentMedia
	// Polling is restarted after a failure only if the earlier session was casting non-image
	// media.
	val shouldRestoreSessionOnFailure = previousState == "casting" && previousMedia != null && !isImageMediaSource(previousMedia)
	stopProgressPollingByAndroid()
	invalidatePanelVolumeQueueByAndroid()
	invalidateVolumeRequestsByAndroid()
	resetVolumeStateByAndroid()
	stateValue = "connecting"
	// Unlike the panel path, the event payload here is the device itself.
	emit("connectStart", device)
	refreshBuiltinPanelSnapshot()
	// The success callback resets volume state again, since results from the old device may have
	// arrived while connecting.
	CastScreenNative.connectDevice(options.deviceId, { _ ->
		invalidatePanelVolumeQueueByAndroid()
		invalidateVolumeRequestsByAndroid()
		resetVolumeStateByAndroid()
		currentDevice = device
		device.connected = true
		stateValue = "connected"
		synchronizeVolumeByAndroid()
		emit("connected", currentDevice)
		refreshBuiltinPanelSnapshot()
		// The panel's media auto-starts only if a panel is open and idle.
		requestPanelAutoStartByAndroid(activePanelOptions)
		okWithCallbacks(options.success, options.complete, _uO("connected" to true, "device" to currentDevice))
	}, { code, errMsg ->
		if (!restoreConnectSessionByAndroid(previousDeviceId, previousVolume, previousVolumeKnown, previousState, shouldRestoreSessionOnFailure)) {
			// With no earlier session to restore, the volume becomes unknown and the state becomes
			// "error".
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

/**
 * Disconnects the current device. Progress is saved first, then polling, volume requests, device
 * selection and episode switches are ended and a manual stop is marked. The native disconnect's
 * success clears the whole session; its failure restores polling for the earlier state before
 * reporting the error.
 */
@Throws(JSONException::class)
fun disconnectDeviceByAndroid(options: DisconnectDeviceOptions?) {
	// Saving must happen before currentMedia is cleared, or the position could not be tied to its
	// resume key.
	flushAndroidProgress()
	val previousState = stateValue
	stopProgressPollingByAndroid()
	invalidatePanelVolumeQueueByAndroid()
	invalidateVolumeRequestsByAndroid()
	invalidatePanelDeviceSelectionByAndroid()
	panelSwitchGeneration = panelSwitchGeneration + 1
	// Marking a manual stop for the current switch generation stops the receiver's STOPPED state
	// from being handled as a natural end.
	panelManualStopGeneration = panelSwitchGeneration
	panelPendingEpisodeIndex = -1
	panelSwitchInFlight = false
	panelMediaStarting = false
	clearPanelQueuedEpisodeByAndroid()
	// Any loading display for an episode switch is cleared at once.
	clearPanelEpisodeSwitchUiByAndroid()
	lastConsumedPlaybackEndToken = lastConsumedPlaybackEndToken + 1
	// stopRemote is true only when the caller asks for it explicitly.
	CastScreenNative.disconnectDevice(options?.stopRemote == true, { _ ->
		panelMediaStarting = false
		stopProgressPollingByAndroid()
		// The old device is kept for the disconnected event.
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
		// Reported through nativeErrorWithCallbacks, which also runs failWithCallbacks after the
		// restart above.
		nativeErrorWithCallbacks(options?.fail, options?.complete)(code, errMsg)
	})
}

/**
 * Restores the earlier state after a failed disconnect: casting resumes polling, paused does one
 * forced progress sync, and the volume and panel are refreshed in every case.
 */
fun restartPanelPollingAfterDisconnectFailureByAndroid(
	previousState: String,
): Unit {
	// The state is put back first because startProgressPollingByAndroid only runs while casting.
	stateValue = previousState;
	if (previousState == "casting") {
		startProgressPollingByAndroid();
	} else if (previousState == "paused") {
		syncProgressOnceByAndroid(true);
	}
	// Does nothing if no device is assigned.
	synchronizeVolumeByAndroid();
	refreshBuiltinPanelSnapshot();
}

/**
 * Casts a media for API callers. It needs an http or https URL and a device, which may be taken
 * from options.deviceId when none is connected. It saves the outgoing position, resolves the start
 * and calls native startCast; success sets up a fresh casting session.
 */
fun startCastByAndroid(options: StartCastOptions): Unit {
	if (!isHttpMedia(options.media)) {
		panelMediaStarting = false;
		failWithCallbacks(options.fail, options.complete, 9030007, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功");
		return;
	}
	// Only assigns the discovered record as the current device; no native connect call is made
	// here.
	if (currentDevice == null && options.deviceId != null) {
		val device = findDevice(options.deviceId!!);
		if (device != null) {
			currentDevice = device;
		}
	}
	if (currentDevice == null) {
		panelMediaStarting = false;
		failWithCallbacks(options.fail, options.complete, 9030005, "请先连接投屏设备");
		return;
	}
	// The previous item's position is saved while currentMedia still refers to it.
	flushAndroidProgress();
	val media = options.media;
	// The media's own start position is passed as explicit, so it beats saved progress when
	// positive.
	resolveAndroidStartPosition(options.media, options.media.startPosition ?: 0);
	// Marks the start as in progress so the panel shows loading and episode switches queue.
	panelMediaStarting = true;
	refreshBuiltinPanelSnapshot();
	// Success resets progress bookkeeping, clears a manual stop mark and any old error, reads the
	// volume and starts polling; failure stops polling and reports through failWithCallbacks.
	CastScreenNative.startCast(
		mediaToJson(options.media),
		{ res ->
			panelMediaStarting = false;
			clearLastErrorAfterSuccessfulCommand();
			currentMedia = media;
			currentTimeValue = media.startPosition ?: 0;
			durationValue = media.duration ?: 0;
			androidProgressLastSavedAt = 0;
			androidProgressLastSavedPosition = -1;
			panelManualStopGeneration = -1;
			panelLastConfirmedProgress = 0;
			panelPlaybackCompleted = false;
			stateValue = "casting";
			// Volume is read again for the new cast so the panel and events show a confirmed
			// value.
			synchronizeVolumeByAndroid();
			emit("castStart", _uO("device" to currentDevice, "media" to currentMedia));
			emit("stateChange", sessionState());
			// Polling starts at once because the state is now casting.
			startProgressPollingByAndroid();
			refreshBuiltinPanelSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("casting" to true, "device" to currentDevice, "media" to currentMedia));
		},
		{ code, message ->
			panelMediaStarting = false;
			// The failure also moves the session to "error" through nativeErrorWithCallbacks.
			stopProgressPollingByAndroid();
			nativeErrorWithCallbacks(options.fail, options.complete)(code, message);
		},
	);
}

/**
 * Pauses the current cast. It fails with 9030009 when nothing is cast or the media is an image,
 * both through failWithCallbacks.
 */
fun pauseCastByAndroid(options: CastActionOptions?): Unit {
	val media = currentMedia;
	if (media == null) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "当前没有正在投屏的媒体");
		return;
	}
	if (isImageMediaSource(media)) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "图片投屏不支持暂停，请使用停止或断开控制");
		return;
	}
	CastScreenNative.pauseCast(
		{ res ->
			stateValue = "paused";
			// Polling stops so the timer does not run while paused, and one forced sync records
			// the position at which playback paused.
			stopProgressPollingByAndroid();
			// Forced, so the paused position is saved even within the save throttle.
			syncProgressOnceByAndroid(true);
			emit("stateChange", sessionState());
			refreshBuiltinPanelPlaybackSnapshot();
			okWithCallbacks(options?.success, options?.complete, _uO("paused" to true));
		},
		nativeErrorWithCallbacks(options?.fail, options?.complete),
	);
}

/**
 * Resumes a paused cast with the same checks as pause. Success clears the manual stop mark and the
 * completion flag, so end-of-media detection works again, and restarts polling.
 */
fun resumeCastByAndroid(options: CastActionOptions?): Unit {
	val media = currentMedia;
	if (media == null) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "当前没有可恢复的投屏媒体");
		return;
	}
	if (isImageMediaSource(media)) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "图片投屏不支持恢复播放，请重新投屏图片或使用停止控制");
		return;
	}
	CastScreenNative.resumeCast(
		{ res ->
			stateValue = "casting";
			// Without this, a stop before the pause would keep blocking detection of the natural
			// end.
			panelManualStopGeneration = -1;
			panelPlaybackCompleted = false;
			emit("stateChange", sessionState());
			startProgressPollingByAndroid();
			refreshBuiltinPanelPlaybackSnapshot();
			okWithCallbacks(options?.success, options?.complete, _uO("resumed" to true));
		},
		nativeErrorWithCallbacks(options?.fail, options?.complete),
	);
}

/**
 * Seeks to a position in seconds. Negative positions fail with 9030002 and image media with
 * 9030009; with no current media the seek is still sent. Success updates the position, saves or
 * clears progress and restarts polling if casting.
 */
fun seekCastByAndroid(options: SeekCastOptions): Unit {
	// NaN fails this comparison, so it is not rejected here.
	if (options.position < 0) {
		failWithCallbacks(options.fail, options.complete, 9030002, "position 不能小于 0");
		return;
	}
	// Only an image blocks seeking; a null current media passes.
	val seekMedia = currentMedia;
	if (seekMedia != null && isImageMediaSource(seekMedia)) {
		failWithCallbacks(options.fail, options.complete, 9030009, "图片投屏不支持进度跳转");
		return;
	}
	CastScreenNative.seekCast(
		options.position.toDouble(),
		{ res ->
			currentTimeValue = options.position;
			// Confirmed progress follows the seek, even backwards, so the end check uses the new
			// position.
			panelLastConfirmedProgress = options.position;
			// Seeking to the start removes the saved progress instead of saving 0.
			if (options.position <= 0) {
				clearCastProgress(androidResumeKey(currentMedia));
			} else {
				rememberAndroidProgress(true);
			}
			emit("progress", _uO("currentTime" to currentTimeValue, "duration" to durationValue));
			// Restarting polling advances its generation, so a poll sent before the seek cannot
			// overwrite the new position.
			if (stateValue == "casting") {
				startProgressPollingByAndroid();
			}
			refreshBuiltinPanelProgressSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("currentTime" to currentTimeValue));
		},
		nativeErrorWithCallbacks(options.fail, options.complete),
	);
}

/**
 * Sets the receiver volume from 0 to 1. The request is tagged with a new volume generation and the
 * current device. Success needs the receiver to report back a volume within range; stale results
 * and failures only reach this call's own callbacks.
 */
fun setCastVolumeByAndroid(options: SetCastVolumeOptions): Unit {
	// Written as a negated range check so NaN, which fails every comparison, is rejected too.
	if (!(options.volume >= 0 && options.volume <= 1)) {
		failWithCallbacks(options.fail, options.complete, 9030002, "volume 必须在 0 到 1 之间");
		return;
	}
	// 记录发起时的设备与请求代次，回调时据此识别已过期的结果。
	val targetDeviceId = currentCastDeviceIdByAndroid();
	// Advancing the generation makes running volume reads stale and drops panel presses not yet
	// sent.
	val requestGeneration = invalidateVolumeRequestsByAndroid();
	// The native call receives the target volume; the reply is JSON that may contain the applied
	// volume.
	CastScreenNative.setVolume(
		options.volume.toDouble(),
		{ res ->
			var confirmedVolume = options.volume;
			// Starts false so that a reply without a usable volume is not applied.
			var hasConfirmedVolume = false;
			try {
				val payload = JSON.parse(res);
				if (payload is UTSJSONObject) {
					val responseVolume = payload.get("volume");
					if (responseVolume != null) {
						val normalizedResponse = parseFloat(jsonString(responseVolume));
						if (!isNaN(normalizedResponse) && normalizedResponse >= 0 && normalizedResponse <= 1) {
							confirmedVolume = normalizedResponse;
							hasConfirmedVolume = true;
						}
					}
				}
			} catch (_e: Throwable) {
				// 解析失败时按未确认音量处理。
			}
			// The staleness check runs after parsing. A stale result fails only to its own callbacks,
			// leaving the stored volume and the newer request's session state alone.
			if (!isCurrentVolumeRequestByAndroid(requestGeneration, targetDeviceId)) {
				// A stale success reports 9030008 only to this call and leaves the shared volume
				// and session state alone.
				val staleError = CastFailImpl(9030008, "音量设置结果已失效");
				invokeAndroidCastCallback(options.fail, staleError);
				invokeAndroidCastCallback(options.complete, staleError);
				return@setVolume;
			}
			// A reply without a confirmed volume fails through failWithCallbacks, which also sets
			// the session state to "error".
			if (!hasConfirmedVolume) {
				failWithCallbacks(options.fail, options.complete, 9030009, "接收端未返回已确认音量");
				return@setVolume;
			}
			// Only a confirmed value is stored, so the volume shown always comes from the
			// receiver.
			volumeValue = confirmedVolume;
			volumeKnownValue = true;
			if (confirmedVolume > 0) {
				lastNonZeroVolumeValue = volumeValue;
			}
			emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to true, "source" to "androidSetVolume"));
			refreshBuiltinPanelVolumeSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("volume" to volumeValue, "volumeKnown" to true));
		},
		{ code, message ->
			if (!isCurrentVolumeRequestByAndroid(requestGeneration, targetDeviceId)) {
				val staleError = CastFailImpl(code, message);
				invokeAndroidCastCallback(options.fail, staleError);
				invokeAndroidCastCallback(options.complete, staleError);
				return@setVolume;
			}
			// On a current failure the volume is re-read from the lightweight native snapshot so
			// the panel does not keep showing the value that was never applied.
			syncSessionSnapshotFromJson(CastScreenNative.getSessionSnapshotLite());
			emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to volumeKnownValue, "source" to "androidSetVolumeFailed"));
			refreshBuiltinPanelVolumeSnapshot();
			nativeErrorWithCallbacks(options.fail, options.complete)(code, message);
		},
	);
}

/**
 * Reports a playback-rate failure with error, event and panel refresh but, unlike
 * failWithCallbacks, keeps the session state and polling.
 */
fun failCastPlaybackRateByAndroid(
	options: SetCastPlaybackRateOptions,
	code: Number,
	message: String,
): Unit {
	// Also used for invalid arguments, so a bad rate never interrupts a cast.
	val error = CastFailImpl(code, message);
	lastError = error;
	emit("error", error);
	refreshBuiltinPanelSnapshot();
	invokeAndroidCastCallback(options.fail, error);
	invokeAndroidCastCallback(options.complete, error);
}

/**
 * Sets the playback rate. A rate of 0 or less fails with 9030002; no device, no media or an image
 * fails with 9030009. Success prefers the rate reported back by the receiver.
 */
fun setCastPlaybackRateByAndroid(options: SetCastPlaybackRateOptions): Unit {
	if (options.rate <= 0) {
		failCastPlaybackRateByAndroid(options, 9030002, "播放倍率必须大于 0");
		return;
	}
	val sessionMedia = currentMedia;
	if (currentDevice == null || sessionMedia == null) {
		failCastPlaybackRateByAndroid(options, 9030009, "当前没有可设置倍速的投屏媒体");
		return;
	}
	if (isImageMediaSource(sessionMedia)) {
		failCastPlaybackRateByAndroid(options, 9030009, "图片投屏不支持播放倍速");
		return;
	}
	// Passing the positive check above, the rate is sent unchanged.
	val normalizedRate = normalizedPlaybackRateByAndroid(options.rate);
	// The reply may be empty or non-JSON; the catch below then keeps the sent rate.
	CastScreenNative.setPlaybackRate(
		normalizedRate.toDouble(),
		{ res ->
			var confirmedRate = normalizedRate;
			try {
				val payload = JSON.parse(res);
				if (payload is UTSJSONObject) {
					// A reported rate of 0 or less, or a missing one, falls back to the rate that
					// was sent.
					confirmedRate = normalizedPlaybackRateByAndroid(jsonNumber(payload, "playbackRate", confirmedRate));
				}
			} catch (_e: Throwable) {
				// 空响应允许，继续采用原生确认成功后的归一化倍率。
			}
			// Stored before the state event so listeners and the panel see the confirmed rate.
			playbackRateValue = confirmedRate;
			clearLastErrorAfterSuccessfulCommand();
			emit("stateChange", sessionState());
			refreshBuiltinPanelSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("playbackRate" to playbackRateValue));
		},
		{ code, message ->
			failCastPlaybackRateByAndroid(options, code, message);
		},
	);
}

/**
 * Stops playback on the receiver but keeps the device and the current media so the panel can cast
 * it again. Success moves to "stopped" with time 0; failure goes through failWithCallbacks and
 * sets "error".
 */
fun stopCastByAndroid(options: CastActionOptions?) {
	// 第 1 步：停止前先把 Android 侧进度刷新一次
	flushAndroidProgress()
	// 第 2 步：推进换集代数，让挂起中的自动续播结果失效
	panelSwitchGeneration = panelSwitchGeneration + 1
	panelManualStopGeneration = panelSwitchGeneration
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
		// Stopping polling here as well drops any poll that started before the native stop
		// answered.
		stopProgressPollingByAndroid()
		val device = currentDevice
		currentTimeValue = 0
		// currentMedia is left in place, so a later cast-again action can start the same item.
		stateValue = "stopped"
		emit("stateChange", sessionState())
		// 第 6 步：最后再次把真实会话回写到内置面板
		refreshBuiltinPanelPlaybackSnapshot()
		// The stopped media is still reported with the result.
		okWithCallbacks(options?.success, options?.complete, _uO("stopped" to true, "device" to device, "media" to currentMedia))
	}, nativeErrorWithCallbacks(options?.fail, options?.complete))
}
/**
 * Reads the receiver's session state first, so the returned state and the success callback reflect
 * the latest native values.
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
/**
 * Builds a diagnostics snapshot after syncing devices and session. Device and playback
 * availability come from the synced state, and the text-track fields from the current media's
 * preferred track. Devices are listed only when includeDevices is true.
 */
fun getCastDiagnostics(options: GetCastDiagnosticsOptions?): CastDiagnostics {
	// 第 1 步：先向原生设备列表要一份最新快照
	syncDevicesFromNative()
	// 第 2 步：同步最新会话态
	syncSessionSnapshot()
	val state = sessionState()
	// Device listing is off unless asked for.
	val includeDevices = options?.includeDevices == true
	// 第 3 步：推导设备可用与播放可用
	val deviceAvailable = (state.currentDevice != null) || (state.state == "connected") || (state.state == "casting") || (state.state == "paused")
	val playbackAvailable = (state.state == "casting") || (state.state == "paused")
	// 第 4 步：取当前媒体的首选文本轨，判断字幕或歌词是否内嵌在媒体中
	val effectiveTrack = preferredTextTrackByAndroid(state.currentMedia)
	// Only a track whose format is exactly "embedded" counts as part of the media itself.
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
	// A notice is needed only for a separate text track on a cast media.
	val receiverTextNeedsNotice = if (effectiveTrack == null || embeddedTrack || state.currentMedia == null) false else true
	// No receiver-side track observation is made here, so the count is always 0.
	val receiverTextObservedTrackCount = 0
	// With no track the notice says none was requested; otherwise it warns that starting the media
	// does not prove the text is shown on the receiver.
	val receiverTextNotice = if (effectiveTrack == null) "当前媒体未请求字幕或歌词" else "媒体起播或元数据接受不代表字幕/歌词已在真实接收端显示"
	// 第 6 步：同步整理当前这条媒体链路还缺哪些真机验收项
	val pendingRuntimeChecks = buildPendingRuntimeChecks()
	// Positional arguments: identity, version, platform and adapter labels, six fixed capability
	// flags, device data, availability, session values, last error, text-track fields, then named
	// checks and the message.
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
/**
 * Builds a support bundle of diagnostics, session state, devices and recent events. Devices and
 * events are included unless explicitly turned off, which differs from getCastDiagnostics where
 * devices are off by default.
 */
fun exportCastSupportBundle(options: ExportCastSupportBundleOptions?): CastSupportBundle {
	// 第 1 步：先计算售后导出包要附带哪些内容
	val includeDevices = options?.includeDevices != false
	val includeRecentEvents = options?.includeRecentEvents != false
	// For example maxEvents 200 gives 80 and a missing value gives 20.
	val normalizedMaxEvents = normalizeEventLimit(options?.maxEvents)
	// 第 2 步：复用统一诊断入口，生成这次售后包需要的设备、状态和媒体信息
	val diagnostics = getCastDiagnostics(GetCastDiagnosticsOptions(includeDevices = includeDevices))
	// Read after the diagnostics call, which has already synced the session.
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
	// The total event count is reported as well, so a truncated event list can be spotted.
	okWithCallbacks(options?.success, options?.complete, bundle)
	return bundle
}
/**
 * Runs the static media preflight and passes the result to the success and complete callbacks;
 * nothing is cast.
 */
fun inspectCastMediaSource(options: InspectCastMediaSourceOptions): CastMediaInspection {
	// 第 1 步：直接复用统一媒体描述检查逻辑
	val inspection = inspectMediaSourceInternal(options.media)
	okWithCallbacks(options.success, options.complete, inspection)
	return inspection
}
/**
 * Plain entry points that forward to the Android implementations above with the same options.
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
/**
 * The Kotlin function cached on the callback is reused, so registering the same JS callback again
 * passes the same function object.
 */
fun registerCastPlatformEventHandlerByAndroidByJs(handler: UTSCallback) {
	// 复用 UTSCallback 上缓存的 Kotlin 函数，没有时先创建并缓存
	if (handler.fnJS == null) {
		handler.fnJS = fun(event: CastEvent) {
			handler.invoke(event)
		}
	}
	// The handler replaces any earlier platform handler.
	registerCastPlatformEventHandlerByAndroid(handler.fnJS as (event: CastEvent) -> Unit)
}
/**
 * Because of the cached function, a later offCastEventByJs with the same JS callback finds the
 * same reference and removes it.
 */
fun onCastEventByJs(eventName: String, callback: UTSCallback?) {
	var listener: ((event: CastEvent) -> Unit)? = null
	if (callback != null) {
		// 复用 UTSCallback 上缓存的 Kotlin 函数，没有时先创建并缓存
		if (callback.fnJS == null) {
			callback.fnJS = fun(event: CastEvent) {
				callback.invoke(event)
			}
		}
		// A null callback reaches onCastEvent as null, which registers nothing.
		listener = callback.fnJS as (event: CastEvent) -> Unit
	}
	onCastEvent(eventName, listener)
}
/**
 * A null callback removes every listener for the name; otherwise the cached function must be the
 * same object that was registered for removal to match.
 */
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
	// A JS callback that was never registered gets a new cached function, which matches nothing
	// and removes nothing.
	offCastEvent(eventName, listener)
}
/**
 * Positional arguments follow InitCastOptions' parameter order; the callbacks forward results and
 * errors to the JS functions when they are set.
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
/**
 * Returns the id of a proxy for the capabilities registered with UTSBridge instead of the object
 * itself.
 */
fun getCastCapabilitiesByAndroidByJs(options: GetCastCapabilitiesOptionsJSONObject?): Int {
	val capabilities = getCastCapabilitiesByAndroid(if (options != null) GetCastCapabilitiesOptions(
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
	// The registration happens after the callbacks have already received the capabilities.
	return UTSBridge.registerJavaScriptClassInstance(CastCapabilitiesByJsProxy(capabilities))
}
/**
 * Positional arguments follow StartDiscoveryOptions' parameter order.
 */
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
/**
 * A null options object passes null, so the stop reports nothing to JS callbacks.
 */
fun stopDiscoveryByAndroidByJs(options: CastActionOptionsJSONObject?) {
	stopDiscoveryByAndroid(if (options != null) CastActionOptions(
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
}
/**
 * Returns the same device list the success callback received.
 */
fun getDiscoveredDevicesByAndroidByJs(options: GetDiscoveredDevicesOptionsJSONObject?): UTSArray<CastDevice> {
	return getDiscoveredDevicesByAndroid(if (options != null) GetDiscoveredDevicesOptions(
		{ res -> options!!.success?.invoke(res) },
		{ error -> options!!.fail?.invoke(error) },
		{ res -> options!!.complete?.invoke(res) }
	) else null)
}
/**
 * Positional arguments follow CastPanelOptions' parameter order; danmaku toggling is wired only
 * when JS supplied a handler.
 */
fun showCastPanelByAndroidByJs(options: CastPanelOptionsJSONObject?) {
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
		if (options.onDanmakuToggle == null) null else { enabled, success, fail -> options!!.onDanmakuToggle?.invoke(enabled, success, fail) },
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

// JS-facing wrappers that convert the JS option objects into the native
// option classes and forward them to the cast functions.
fun hideCastPanelByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    // Each JS callback is invoked only when set; a null options object passes null to the hide.
    return hideCastPanelByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * deviceId is passed through unchanged; the lookup and its failure happen in
 * connectDeviceByAndroid.
 */
fun connectDeviceByAndroidByJs(options: ConnectDeviceOptionsJSONObject): Unit {
    return connectDeviceByAndroid(ConnectDeviceOptions(deviceId = options.deviceId, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
/**
 * Same shape as the other wrappers; stopRemote comes from the JS options and counts only when
 * true.
 */
@Throws(JSONException::class)
fun disconnectDeviceByAndroidByJs(options: DisconnectDeviceOptionsJSONObject?): Unit {
    return disconnectDeviceByAndroid(if (options != null) {
            DisconnectDeviceOptions(stopRemote = options.stopRemote, success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * autoConnect is passed along in the options; the shown start path reads only deviceId and media
 * from them.
 */
fun startCastByAndroidByJs(options: StartCastOptionsJSONObject): Unit {
    return startCastByAndroid(StartCastOptions(deviceId = options.deviceId, media = options.media, autoConnect = options.autoConnect, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun pauseCastByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    return pauseCastByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun resumeCastByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    return resumeCastByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun seekCastByAndroidByJs(options: SeekCastOptionsJSONObject): Unit {
    return seekCastByAndroid(SeekCastOptions(position = options.position, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun setCastVolumeByAndroidByJs(options: SetCastVolumeOptionsJSONObject): Unit {
    return setCastVolumeByAndroid(SetCastVolumeOptions(volume = options.volume, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun setCastPlaybackRateByAndroidByJs(options: SetCastPlaybackRateOptionsJSONObject): Unit {
    return setCastPlaybackRateByAndroid(SetCastPlaybackRateOptions(rate = options.rate, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
@Throws(JSONException::class)
fun stopCastByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    return stopCastByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun getCastSessionStateByAndroidByJs(options: GetCastSessionStateOptionsJSONObject?): Int {
    // Registers a proxy of the synced session state with UTSBridge and returns its id.
    return UTSBridge.registerJavaScriptClassInstance(CastSessionStateByJsProxy(getCastSessionStateByAndroid(if (options != null) {
            GetCastSessionStateOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
        ))
}
/**
 * Returns the diagnostics object directly, unlike the capability and session wrappers, which
 * return proxy ids.
 */
fun getCastDiagnosticsByJs(options: GetCastDiagnosticsOptionsJSONObject?): CastDiagnostics? {
    return getCastDiagnostics(if (options != null) {
            GetCastDiagnosticsOptions(includeDevices = options.includeDevices, success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * The export defaults (devices and events included) apply when the JS options leave them out.
 */
fun exportCastSupportBundleByJs(options: ExportCastSupportBundleOptionsJSONObject?): CastSupportBundle? {
    return exportCastSupportBundle(if (options != null) {
            ExportCastSupportBundleOptions(includeDevices = options.includeDevices, includeRecentEvents = options.includeRecentEvents, maxEvents = options.maxEvents, success = { bundle ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(bundle)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * The JS media object is inspected as given; the result also goes to the success and complete
 * callbacks.
 */
fun inspectCastMediaSourceByJs(options: InspectCastMediaSourceOptionsJSONObject): CastMediaInspection? {
    return inspectCastMediaSource(InspectCastMediaSourceOptions(media = options.media, success = { inspection ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(inspection)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
/**
 * Named-argument form of initCastByAndroidByJs; it reaches the same initCastByAndroid through
 * initCast.
 */
fun initCastByJs(options: InitCastOptionsJSONObject): Unit {
    return initCast(InitCastOptions(debug = options.debug, autoStartDiscovery = options.autoStartDiscovery, discoveryTimeoutMs = options.discoveryTimeoutMs, sessionSyncIntervalMs = options.sessionSyncIntervalMs, autoRediscoverOnNetworkChange = options.autoRediscoverOnNetworkChange, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
/**
 * Same proxy registration as getCastCapabilitiesByAndroidByJs, reached through
 * getCastCapabilities.
 */
fun getCastCapabilitiesByJs(options: GetCastCapabilitiesOptionsJSONObject?): Int {
    return UTSBridge.registerJavaScriptClassInstance(CastCapabilitiesByJsProxy(getCastCapabilities(if (options != null) {
            GetCastCapabilitiesOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
        ))
}
fun startDiscoveryByJs(options: StartDiscoveryOptionsJSONObject): Unit {
    return startDiscovery(StartDiscoveryOptions(timeoutMs = options.timeoutMs, clearBeforeStart = options.clearBeforeStart, manualDeviceDescriptionUrl = options.manualDeviceDescriptionUrl, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun stopDiscoveryByJs(options: CastActionOptionsJSONObject?): Unit {
    return stopDiscovery(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun getDiscoveredDevicesByJs(options: GetDiscoveredDevicesOptionsJSONObject?): UTSArray<CastDevice>? {
    return getDiscoveredDevices(if (options != null) {
            GetDiscoveredDevicesOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun showCastPanelByJs(options: CastPanelOptionsJSONObject?): Unit {
    // Named-argument form of the panel option conversion; a null options object shows the panel
    // with all defaults.
    return showCastPanel(if (options != null) {
            CastPanelOptions(useBuiltinUI = options.useBuiltinUI, panelStyle = options.panelStyle, playbackRates = options.playbackRates, showPlaybackRate = options.showPlaybackRate, playbackRateLabel = options.playbackRateLabel, playbackRateDetectingText = options.playbackRateDetectingText, playbackRateUnsupportedText = options.playbackRateUnsupportedText, minimalQuickActions = options.minimalQuickActions, danmakuSupported = options.danmakuSupported, danmakuEnabled = options.danmakuEnabled, onDanmakuToggle = if (options.onDanmakuToggle == null) null else { enabled, onSuccess, onFail ->
                    val fn: UTSCallback? = options.onDanmakuToggle
                    if (fn != null) {
                        // All three arguments are passed through to the JS onDanmakuToggle, so the
                        // JS side decides when to report back. Without one the option is null and
                        // the panel shows no danmaku toggle.
                        fn.invoke(enabled, onSuccess, onFail)
                    }
                }, theme = options.theme, appearance = options.appearance, title = options.title, subtitle = options.subtitle, media = options.media, mediaTitle = options.mediaTitle, mediaSubtitle = options.mediaSubtitle, currentEpisodeIndex = options.currentEpisodeIndex, episodes = options.episodes, currentQuality = options.currentQuality, qualities = options.qualities, currentTime = options.currentTime, duration = options.duration, rememberProgress = options.rememberProgress, showThemeToggle = options.showThemeToggle, showEpisodeControls = options.showEpisodeControls, showQualityControls = options.showQualityControls, showRefresh = options.showRefresh, showCustomAction = options.showCustomAction, customActionText = options.customActionText, success = { result ->
                    val fn: UTSCallback? = options.success
                    if (fn != null) {
                        fn.invoke(result)
                    }
                }, fail = { fail ->
                    val fn: UTSCallback? = options.fail
                    if (fn != null) {
                        fn.invoke(fail)
                    }
                }, complete = { res ->
                    val fn: UTSCallback? = options.complete
                    if (fn != null) {
                        fn.invoke(res)
                    }
                })
        } else {
            null
        })
}
fun hideCastPanelByJs(options: CastActionOptionsJSONObject?): Unit {
    return hideCastPanel(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun connectDeviceByJs(options: ConnectDeviceOptionsJSONObject): Unit {
    return connectDevice(ConnectDeviceOptions(deviceId = options.deviceId, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
@Throws(JSONException::class)
fun disconnectDeviceByJs(options: DisconnectDeviceOptionsJSONObject?): Unit {
    return disconnectDevice(if (options != null) {
            DisconnectDeviceOptions(stopRemote = options.stopRemote, success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun startCastByJs(options: StartCastOptionsJSONObject): Unit {
    return startCast(StartCastOptions(deviceId = options.deviceId, media = options.media, autoConnect = options.autoConnect, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun pauseCastByJs(options: CastActionOptionsJSONObject?): Unit {
    return pauseCast(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun resumeCastByJs(options: CastActionOptionsJSONObject?): Unit {
    return resumeCast(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}

/*
 * JavaScript-facing wrappers that adapt option objects into the cast control
 * functions and register the session state for JavaScript use.
 *
 * Members used here that are declared elsewhere in the class:
 *   fun seekCast(options: SeekCastOptions)
 *   fun setCastVolume(options: SetCastVolumeOptions)
 *   fun setCastPlaybackRate(options: SetCastPlaybackRateOptions)
 *   fun stopCast(options: CastActionOptions?)
 *   fun getCastSessionState(options: GetCastSessionStateOptions?): CastSessionState
 */

fun seekCastByJs(options: SeekCastOptionsJSONObject): Unit {
    // Optional-call form: a missing JS callback is simply not invoked.
    seekCast(SeekCastOptions(position = options.position, success = { res ->
        options.success?.invoke(res)
    }, fail = { err ->
        options.fail?.invoke(err)
    }, complete = { res ->
        options.complete?.invoke(res)
    }))
}

fun setCastVolumeByJs(options: SetCastVolumeOptionsJSONObject): Unit {
    setCastVolume(SetCastVolumeOptions(volume = options.volume, success = { res ->
        options.success?.invoke(res)
    }, fail = { err ->
        options.fail?.invoke(err)
    }, complete = { res ->
        options.complete?.invoke(res)
    }))
}

fun setCastPlaybackRateByJs(options: SetCastPlaybackRateOptionsJSONObject): Unit {
    setCastPlaybackRate(SetCastPlaybackRateOptions(rate = options.rate, success = { res ->
        options.success?.invoke(res)
    }, fail = { err ->
        options.fail?.invoke(err)
    }, complete = { res ->
        options.complete?.invoke(res)
    }))
}

@Throws(JSONException::class)
fun stopCastByJs(options: CastActionOptionsJSONObject?): Unit {
    // A null options object passes null, so the stop result reaches no JS callback.
    stopCast(if (options != null) CastActionOptions(success = { res ->
        options!!.success?.invoke(res)
    }, fail = { err ->
        options!!.fail?.invoke(err)
    }, complete = { res ->
        options!!.complete?.invoke(res)
    }) else null)
}

fun getCastSessionStateByJs(options: GetCastSessionStateOptionsJSONObject?): Int {
    // Each lambda returns explicitly to its own label after forwarding, so the callbacks return
    // Unit.
    val castSessionState = getCastSessionState(if (options != null) GetCastSessionStateOptions(success = { res ->
        options!!.success?.invoke(res)
        return@GetCastSessionStateOptions
    }, fail = { err ->
        options!!.fail?.invoke(err)
        return@GetCastSessionStateOptions
    }, complete = { res ->
        options!!.complete?.invoke(res)
        return@GetCastSessionStateOptions
    }) else null)
    // Registers the synced session state with UTSBridge and returns its id to JS.
    return UTSBridge.registerJavaScriptClassInstance(CastSessionStateByJsProxy(castSessionState))
}
