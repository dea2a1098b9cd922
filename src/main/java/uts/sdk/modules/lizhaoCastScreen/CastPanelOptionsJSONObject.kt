/*
 * Carries the settings for a cast control panel as mutable, nullable properties on a UTSJSONObject
 * subclass, grouped into text, appearance, danmaku, media, quality, playback-rate, episode,
 * progress and result-callback options. Every property starts as null, so a caller can tell an
 * option left unset from one set to false, zero or empty.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CastPanelOptionsJSONObject : UTSJSONObject() {
    var title: String? = null
    var subtitle: String? = null
    var appearance: CastPanelAppearance? = null
    var panelStyle: String? = null
    var theme: String? = null
    var useBuiltinUI: Boolean? = null
    var showThemeToggle: Boolean? = null
    var onDanmakuToggle: UTSCallback? = null
    var danmakuSupported: Boolean? = null
    var danmakuEnabled: Boolean? = null
    var media: CastMediaSource? = null
    var mediaTitle: String? = null
    var mediaSubtitle: String? = null
    var qualities: UTSArray<CastPanelQualityItem>? = null
    var minimalQuickActions: UTSArray<CastPanelQuickAction>? = null
    var showQualityControls: Boolean? = null
    var showPlaybackRate: Boolean? = null
    var playbackRates: UTSArray<Number>? = null
    var playbackRateLabel: String? = null
    var playbackRateDetectingText: String? = null
    var playbackRateUnsupportedText: String? = null
    var showEpisodeControls: Boolean? = null
    var rememberProgress: Boolean? = null
    var episodes: UTSArray<CastPanelMediaItem>? = null
    /**
     * Typed as the loose Number, and nothing here checks it against the size of episodes.
     */
    var currentEpisodeIndex: Number? = null
    var currentQuality: String? = null
    var showCustomAction: Boolean? = null
    var customActionText: String? = null
    var showRefresh: Boolean? = null
    var currentTime: Number? = null
    var duration: Number? = null
    /**
     * success, fail and complete are untyped UTSCallback slots whose argument shapes are decided
     * by the code that invokes them.
     */
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
