package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

private var activePanelOptions: CastPanelOptions? = null
private var stateValue: String = "idle"

private var currentDevice: CastDevice? = null

private var currentMedia: CastMediaSource? = null

private var currentTimeValue: Number = 0

private var durationValue: Number = 0

private var androidProgressLastSavedAt: Number = 0

private var androidProgressLastSavedPosition: Number = -1

private var panelConfirmedEpisodeIndex: Number = -1

private var panelPendingEpisodeIndex: Number = -1
private var panelSwitchGeneration: Number = 0

private var panelSwitchInFlight: Boolean = false

private var panelQueuedEpisodeIndex: Number = -1

private var panelDeviceSelectionInFlight: Boolean = false

private var panelPendingDeviceId: String = ""
private var panelManualStopGeneration: Number = -1
private var panelLastConfirmedProgress: Number = 0
private var panelMediaStarting: Boolean = false
private var panelPlaybackCompleted: Boolean = false

fun commitPanelEpisodeSwitchByAndroid(generation: Number, targetIndex: Number) {
        // Only the switch whose generation still matches may commit; a result from an older,
        // superseded switch changes nothing.
        if (!numberEquals(generation, panelSwitchGeneration)) {
            return
        }
        // A negative target leaves the confirmed episode and the panel's current index untouched
        // while still clearing the switch flags.
        if (targetIndex >= 0) {
            panelConfirmedEpisodeIndex = targetIndex
        }
        // An episode tapped during the switch becomes the next pending one, so the queue survives
        // the commit.
        panelPendingEpisodeIndex = if (panelQueuedEpisodeIndex >= 0) panelQueuedEpisodeIndex else -1
        panelSwitchInFlight = false
        panelMediaStarting = false
        panelManualStopGeneration = -1
        panelLastConfirmedProgress = 0
        panelPlaybackCompleted = false
        if (activePanelOptions !== null && targetIndex >= 0) {
            run {
                val _this = activePanelOptions; _this?.currentEpisodeIndex = targetIndex
            }
        }
    }

/**
 * Rollback keeps the confirmed episode, so the panel falls back to what is really playing.
 */
fun rollbackPanelEpisodeSwitchByAndroid(generation: Number) {
        if (!numberEquals(generation, panelSwitchGeneration)) {
            return
        }
        panelPendingEpisodeIndex = if (panelQueuedEpisodeIndex >= 0) panelQueuedEpisodeIndex else -1
        panelSwitchInFlight = false
        panelMediaStarting = false
        syncSessionSnapshot()
        // Polling resumes only if a session is still casting.
        if (stateValue == "casting") {
            startProgressPollingByAndroid()
        }
    }

/**
 * Intent order is queued, then pending, then confirmed, so quick repeated taps build on the latest
 * request. With confirmed 2, pending 3 and no queue, "nextEpisode" targets 4.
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

fun handlePanelMediaAction(action: String, obj: UTSJSONObject) {
        emit(
            "customAction",
            _uO(
                "action" to action,
                "source" to "builtinPanel",
                "payload" to obj
            )
        )
        // Each source is tried in order: "media", then "mediaJson", then the quality object, which
        // may also come as "qualityJson".
        var panelMedia = mediaSourceFromPanelObject(obj.get("media"), panelFallbackMediaTitle())
        if (panelMedia === null) {
            panelMedia = mediaSourceFromPanelObject(obj.get("mediaJson"), panelFallbackMediaTitle())
        }
        var qualityMedia = mediaSourceFromPanelObject(obj.get("quality"), panelFallbackMediaTitle())
        if (qualityMedia === null) {
            qualityMedia = mediaSourceFromPanelObject(obj.get("qualityJson"), panelFallbackMediaTitle())
        }
        run {
            val _selected_5 = panelMedia
            if (_selected_5 === null) {
                panelMedia = qualityMedia
            }
        }
        when (action) {
            "previousEpisode", "nextEpisode", "selectEpisode" -> {
                val selectedIndex = jsonNumber(obj, "index", -1)
                // Episode actions return here and never reach the plain media start below.
                // "previousEpisode" at base 0 passes -1 through unchanged.
                requestPanelEpisodeSwitchByAndroid(
                    if (action == "previousEpisode") (panelEpisodeIntentBaseByAndroid() - 1) else (if (action == "nextEpisode") (panelEpisodeIntentBaseByAndroid() + 1) else selectedIndex),
                    action,
                    panelMedia
                )
                return
            }
            "selectQuality" -> {
                updateActivePanelQuality(obj)
            }
        }
        run {
            val _selected_6 = panelMedia
            if (_selected_6 !== null) {
                // A quality change keeps the resume key and title of the playing media and resumes
                // at the current time instead of the new source's own start.
                if (action == "selectQuality") {
                    val previousMedia = currentMedia
                    if (previousMedia !== null) {
                        panelMedia!!.resumeKey = previousMedia.resumeKey
                        panelMedia!!.title = previousMedia.title
                        // The live duration wins when known; otherwise the previous media's value
                        // is used.
                        panelMedia!!.duration = if (durationValue > 0) durationValue else previousMedia.duration
                        panelMedia!!.startPosition = currentTimeValue
                    }
                }
                startPanelMediaByAndroid(panelMedia!!)
                return
            }
        }
        // Reached only when no media could be parsed from the payload.
        refreshBuiltinPanelSnapshot()
    }

fun startPanelMediaByAndroid(media: CastMediaSource, switchGeneration: Number = -1, targetEpisodeIndex: Number = -1, switchReason: String = "") {
        // Switch requests roll back and report to the panel; plain starts fail through the
        // callbacks with none given.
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
                failWithCallbacks(null, null, 9030007, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功")
            }
            // The queue is drained on every failure too, so a queued episode is not stranded.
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
        // Progress of the outgoing media is flushed before the new start position is resolved.
        flushAndroidProgress()
        resolveAndroidStartPosition(media, media.startPosition ?: 0)
        panelMediaStarting = true
        // Episode and device selections refresh their own UI when the result arrives.
        if (switchReason != "selectEpisode" && switchReason != "device-selection") {
            refreshBuiltinPanelSnapshot()
        }
        CastScreenNative.startCast(mediaToJson(media), onSuccess@{
            // A newer switch has superseded this one; ignore the stale result.
            if (switchGeneration >= 0 && !numberEquals(switchGeneration, panelSwitchGeneration)) {
                return@onSuccess
            }
            panelMediaStarting = false
            clearLastErrorAfterSuccessfulCommand()
            currentMedia = media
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
            // Save markers are reset so progress saving starts over for the new media.
            androidProgressLastSavedAt = 0
            androidProgressLastSavedPosition = -1
            stateValue = "casting"
            // Commit runs after the new media and state are set, and it clears the pending flags.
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
            synchronizeVolumeByAndroid()
            startProgressPollingByAndroid()
            if (switchReason == "device-selection") {
                // The id is read before it is cleared, so the panel reports the device that was
                // selected.
                val targetDeviceId = panelPendingDeviceId
                panelDeviceSelectionInFlight = false
                refreshPanelDeviceSelectionByAndroid("success", targetDeviceId)
                panelPendingDeviceId = ""
            } else {
                refreshPanelEpisodeSwitchUiByAndroid(switchReason, "success", targetEpisodeIndex)
            }
            drainPanelQueuedEpisodeByAndroid()
        }, fun(code: Number, message: String) {
            // Stale failures are ignored too; otherwise an old error would roll back a newer
            // switch.
            if (switchGeneration >= 0 && !numberEquals(switchGeneration, panelSwitchGeneration)) {
                return
            }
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
            // A failed plain start stops polling; a failed switch instead keeps the old session
            // through rollback.
            panelMediaStarting = false
            stopProgressPollingByAndroid()
            nativeErrorWithCallbacks(null, null)(code, message)
            drainPanelQueuedEpisodeByAndroid()
        })
    }

/**
 * Adapts the callback pair to the native (code, message) error signature.
 */
fun nativeErrorWithCallbacks(failCallback: Any?, complete: Any?): (code: Number, message: String) -> Unit {
        return fun(code: Number, message: String) {
            failWithCallbacks(failCallback, complete, code, message)
        }
    }

fun serializePanelAppearanceByAndroid(options: CastPanelOptions?): Any? {
        // No appearance yields null; missing colors become empty strings, and a missing icon data
        // URI does as well.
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
