/*
 * Gathers the settings for a cast panel in one UTSObject, where every field is optional and null
 * by default, so a caller sets only what it needs. The episode list is given as CastPanelMediaItem
 * entries and qualities as CastPanelQualityItem entries. Results come back through the success,
 * fail and complete callbacks, and fail receives a CastFail.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The onDanmakuToggle handler gets the requested enabled state plus two functions it may call:
 * setEnabled, which takes no arguments, and reportFailure, which takes a message of any type.
 */
open class CastPanelOptions(
	open var useBuiltinUI: Boolean? = null,
	open var panelStyle: String? = null,
	open var playbackRates: UTSArray<Number>? = null,
	open var showPlaybackRate: Boolean? = null,
	open var playbackRateLabel: String? = null,
	open var playbackRateDetectingText: String? = null,
	open var playbackRateUnsupportedText: String? = null,
	open var minimalQuickActions: UTSArray<CastPanelQuickAction>? = null,
	open var danmakuSupported: Boolean? = null,
	open var danmakuEnabled: Boolean? = null,
	open var onDanmakuToggle: ((enabled: Boolean, setEnabled: () -> Unit, reportFailure: (message: Any) -> Unit) -> Unit)? = null,
	open var theme: String? = null,
	open var appearance: CastPanelAppearance? = null,
	open var title: String? = null,
	open var subtitle: String? = null,
	open var media: CastMediaSource? = null,
	open var mediaTitle: String? = null,
	open var mediaSubtitle: String? = null,
	open var currentEpisodeIndex: Number? = null,
	open var episodes: UTSArray<CastPanelMediaItem>? = null,
	open var currentQuality: String? = null,
	open var qualities: UTSArray<CastPanelQualityItem>? = null,
	open var currentTime: Number? = null,
	open var duration: Number? = null,
	open var rememberProgress: Boolean? = null,
	open var showThemeToggle: Boolean? = null,
	open var showEpisodeControls: Boolean? = null,
	open var showQualityControls: Boolean? = null,
	open var showRefresh: Boolean? = null,
	open var showCustomAction: Boolean? = null,
	open var customActionText: String? = null,
	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((err: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
