package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.parseFloat
import io.dcloud.uts.substring
import io.dcloud.uts.toString

val UniErrorSubject = "acme-cast-screen"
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
val CAST_PROGRESS_STORAGE_PREFIX = "acme-cast-screen:progress:"
var initialized: Boolean = false
var discovering: Boolean = false
var devices: UTSArray<CastDevice> = UTSArray<CastDevice>()
var currentDevice: CastDevice? = null
var currentMedia: CastMediaSource? = null
var lastError: CastFailImpl? = null
var stateValue: String = "idle"
var currentTimeValue: Number = 0
var durationValue: Number = 0
var volumeValue: Number = 0
var volumeKnownValue: Boolean = false
var lastNonZeroVolumeValue: Number = 1
var androidMuteTogglePending: Boolean = false
var androidProgressLastSavedAt: Number = 0
var androidProgressLastSavedPosition: Number = -1
var playbackRateValue: Number = 1.0
var debugEnabled: Boolean = false
var eventMap: Map<String, UTSArray<(CastEvent) -> Unit>> = Map()
var recentEvents: UTSArray<CastEvent> = UTSArray<CastEvent>()
var platformEventHandler: ((CastEvent) -> Unit)? = null
var panelVisibleByAndroid: Boolean = false
var minimalConnectionFirstActiveByAndroid: Boolean = false
var minimalConnectionFirstOwnsDiscoveryByAndroid: Boolean = false
var minimalConnectionFirstDiscoveryStartPendingByAndroid: Boolean = false
var androidDiscoveryGeneration: Number = 0
var activePanelOptions: CastPanelOptions? = null
var panelMediaStarting: Boolean = false
var panelConfirmedEpisodeIndex: Number = -1
var panelPendingEpisodeIndex: Number = -1
var panelSwitchGeneration: Number = 0
var panelSwitchInFlight: Boolean = false
var panelDeviceSelectionGeneration: Number = 0
var panelDeviceSelectionInFlight: Boolean = false
var panelPendingDeviceId: String = ""
var panelQueuedEpisodeIndex: Number = -1
var panelQueuedEpisodeMedia: CastMediaSource? = null
var panelQueuedEpisodeReason: String = ""
var panelManualStopGeneration: Number = -1
var panelPlaybackCompleted: Boolean = false
var lastConsumedPlaybackEndToken: Number = 0
var panelLastConfirmedProgress: Number = 0
var progressPollTimer: Number = 0
var progressPollGeneration: Number = 0
var progressPollInFlight: Boolean = false
var volumeRequestGeneration: Number = 0
var volumeSyncInFlightGeneration: Number = -1
var pendingPanelVolumeSteps: Number = 0
var panelVolumeQueueGeneration: Number = 0
var panelVolumeCommandInFlight: Boolean = false

val maxRecentEvents: Number = 80
val castScreenPluginVersion = "1.0.38"
val progressPollIntervalMs: Number = 1000

fun normalizeCastResumeKey(@Suppress("UNUSED_PARAMETER") resumeKey: String?): String {
    if (resumeKey == null) {
        return ""
    }
    val normalized = resumeKey!!.trim()
    if (normalized.length == 0) {
        return ""
    }
    // Keys longer than 256 characters are cut, so two keys that share their first 256 characters
    // use the same stored entry.
    return if (normalized.length > 256) normalized.substring(0, 256) else normalized
}
fun castProgressStorageKey(@Suppress("UNUSED_PARAMETER") resumeKey: String?): String {
    val normalizedKey = normalizeCastResumeKey(resumeKey)
    if (normalizedKey.length == 0) {
        return ""
    }
    return CAST_PROGRESS_STORAGE_PREFIX + normalizedKey
}
fun clampCastProgress(@Suppress("UNUSED_PARAMETER") position: Number, @Suppress("UNUSED_PARAMETER") duration: Number): Number {
    // NaN or non-positive positions become 0. A NaN or non-positive duration means there is no
    // upper bound, so the position is returned as is.
    if (isNaN(position) || position <= 0) {
        return 0
    }
    if (!isNaN(duration) && duration > 0 && position > duration) {
        return duration
    }
    return position
}
fun readCastProgress(@Suppress("UNUSED_PARAMETER") resumeKey: String?, @Suppress("UNUSED_PARAMETER") duration: Number = 0): Number {
    // A null, blank or whitespace-only key gives an empty storage key. Nothing is read, and the
    // result is 0.
    val key = castProgressStorageKey(resumeKey)
    if (key.length == 0) {
        return 0
    }
    try {
        // A stored value that is not a string throws on the cast and is caught below. That case
        // reads as 0, like a missing value.
        val value = getStorageSync(key) as String?
        if (value == null) {
            return 0
        }
        // A value that does not parse gives NaN, which clamps to 0. The clamp uses the duration
        // passed now, so a value saved under a longer duration is capped to it.
        return clampCastProgress(parseFloat(value!!.toString()), duration)
    } catch (e: Throwable) {
        return 0
    }
}
fun clearCastProgress(@Suppress("UNUSED_PARAMETER") resumeKey: String?) {
    val key = castProgressStorageKey(resumeKey)
    if (key.length == 0) {
        return
    }
    try {
        removeStorageSync(key)
    } catch (e: Throwable) {}
}
fun saveCastProgress(@Suppress("UNUSED_PARAMETER") resumeKey: String?, @Suppress("UNUSED_PARAMETER") position: Number, @Suppress("UNUSED_PARAMETER") duration: Number = 0) {
    val key = castProgressStorageKey(resumeKey)
    if (key.length == 0) {
        return
    }
    // Clamping comes first, so a position past the end becomes the duration. It then falls in the
    // finished window. For example, with duration 100, positions 95 and 120 both clear the entry,
    // while 94 is stored.
    val finalPosition = clampCastProgress(position, duration)
    // A position within the last 5 seconds counts as finished, so nothing is kept
    if (finalPosition <= 0 || (duration > 0 && finalPosition >= Math.max(0, duration - 5))) {
        clearCastProgress(resumeKey)
        return
    }
    try {
        // The position is written in base 10 so parseFloat in readCastProgress can read it back.
        // Storage errors are ignored, and no progress is kept.
        setStorageSync(key, finalPosition.toString(10))
    } catch (e: Throwable) {}
}
/**
 * The first source that is still positive after clamping wins: explicit, then media, then
 * persisted. A 0 counts as unset, so an explicit start of 0 cannot override a saved position.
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
 * This is the reverse of resolveCastStartPosition. A saved position takes priority, and the
 * fallback is used only when nothing positive was saved.
 */
fun resolveRememberedCastPosition(@Suppress("UNUSED_PARAMETER") fallbackPosition: Number, @Suppress("UNUSED_PARAMETER") persistedPosition: Number, @Suppress("UNUSED_PARAMETER") duration: Number = 0): Number {
    val persistedClamped = clampCastProgress(persistedPosition, duration)
    if (persistedClamped > 0) {
        return persistedClamped
    }
    return clampCastProgress(fallbackPosition, duration)
}
