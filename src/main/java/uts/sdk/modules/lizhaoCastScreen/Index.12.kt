package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.isNaN
import io.dcloud.uts.parseFloat

private var currentDevice: CastDevice? = null
private var currentMedia: CastMediaSource? = null
private var currentTimeValue: Number? = null
private var durationValue: Number? = null
private var stateValue: String? = null
private var volumeKnownValue: Boolean = false
private var volumeValue: Number? = null
private var lastNonZeroVolumeValue: Number? = null
private var playbackRateValue: Number? = null
private var lastError: CastFailImpl? = null
private var androidProgressLastSavedAt: Number? = null
private var androidProgressLastSavedPosition: Number? = null
private var panelMediaStarting: Boolean = false
private var panelManualStopGeneration: Number? = null
private var panelPlaybackCompleted: Boolean = false
private var panelLastConfirmedProgress: Number? = null

fun restartPanelPollingAfterDisconnectFailureByAndroid(
	previousState: String,
): Unit {
	// The pre-disconnect state is restored first. Only "casting" restarts polling, "paused" gets a
	// single progress sync, and any other state gets neither.
	stateValue = previousState;
	if (previousState == "casting") {
		startProgressPollingByAndroid();
	} else if (previousState == "paused") {
		syncProgressOnceByAndroid(true);
	}
	synchronizeVolumeByAndroid();
	refreshBuiltinPanelSnapshot();
}

fun startCastByAndroid(options: StartCastOptions): Unit {
	// Media is checked before any device lookup, so an unsupported URL fails even when no device
	// is connected.
	if (!isHttpMedia(options.media)) {
		panelMediaStarting = false;
		failWithCallbacks(options.fail, options.complete, 9030007, "首版只支持电视可访问的 http/https 媒体 URL，本地文件、DRM 和私有鉴权地址不会伪造成功");
		return;
	}
	// deviceId is used only when no device is connected; it never replaces one that already is.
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
	// Progress for the previous media is flushed before the new start replaces currentMedia.
	flushAndroidProgress();
	val media = options.media;
	resolveAndroidStartPosition(options.media, options.media.startPosition ?: 0);
	// This flag stays set while the native start is pending. Every exit path clears it, including
	// the early failures above.
	panelMediaStarting = true;
	refreshBuiltinPanelSnapshot();
	CastScreenNative.startCast(
		mediaToJson(options.media),
		{ res ->
			panelMediaStarting = false;
			clearLastErrorAfterSuccessfulCommand();
			currentMedia = media;
			currentTimeValue = media.startPosition ?: 0;
			durationValue = media.duration ?: 0;
			// Per-media progress, stop and completion markers are reset only after the receiver
			// confirms the start.
			androidProgressLastSavedAt = 0;
			androidProgressLastSavedPosition = -1;
			panelManualStopGeneration = -1;
			panelLastConfirmedProgress = 0;
			panelPlaybackCompleted = false;
			stateValue = "casting";
			synchronizeVolumeByAndroid();
			emit("castStart", _uO("device" to currentDevice, "media" to currentMedia));
			emit("stateChange", sessionState());
			startProgressPollingByAndroid();
			refreshBuiltinPanelSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("casting" to true, "device" to currentDevice, "media" to currentMedia));
		},
		{ code, message ->
			panelMediaStarting = false;
			stopProgressPollingByAndroid();
			nativeErrorWithCallbacks(options.fail, options.complete)(code, message);
		},
	);
}

fun pauseCastByAndroid(options: CastActionOptions?): Unit {
	val m = currentMedia;
	if (m == null) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "当前没有正在投屏的媒体");
		return;
	}
	if (isImageMediaSource(m)) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "图片投屏不支持暂停，请使用停止或断开控制");
		return;
	}
	CastScreenNative.pauseCast(
		{ res ->
			stateValue = "paused";
			// Polling stops before the one-shot sync, so the paused position is the last one
			// recorded.
			stopProgressPollingByAndroid();
			syncProgressOnceByAndroid(true);
			emit("stateChange", sessionState());
			refreshBuiltinPanelPlaybackSnapshot();
			okWithCallbacks(options?.success, options?.complete, _uO("paused" to true));
		},
		nativeErrorWithCallbacks(options?.fail, options?.complete),
	);
}

fun resumeCastByAndroid(options: CastActionOptions?): Unit {
	val m = currentMedia;
	if (m == null) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "当前没有可恢复的投屏媒体");
		return;
	}
	if (isImageMediaSource(m)) {
		failWithCallbacks(options?.fail, options?.complete, 9030009, "图片投屏不支持恢复播放，请重新投屏图片或使用停止控制");
		return;
	}
	CastScreenNative.resumeCast(
		{ res ->
			stateValue = "casting";
			// Resuming clears the manual-stop and completion markers so the panel shows active
			// playback again.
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

fun seekCastByAndroid(options: SeekCastOptions): Unit {
	if (options.position < 0) {
		failWithCallbacks(options.fail, options.complete, 9030002, "position 不能小于 0");
		return;
	}
	val seekMedia = currentMedia;
	// With no current media the seek is still sent to the native side; only images are rejected
	// here.
	if (seekMedia != null && isImageMediaSource(seekMedia)) {
		failWithCallbacks(options.fail, options.complete, 9030009, "图片投屏不支持进度跳转");
		return;
	}
	CastScreenNative.seekCast(
		options.position.toDouble(),
		{ res ->
			currentTimeValue = options.position;
			panelLastConfirmedProgress = options.position;
			// Seeking to 0 clears the saved resume point instead of storing a zero position.
			if (options.position <= 0) {
				clearCastProgress(androidResumeKey(currentMedia));
			} else {
				rememberAndroidProgress(true);
			}
			emit("progress", _uO("currentTime" to currentTimeValue, "duration" to durationValue));
			// A seek while paused leaves polling stopped.
			if (stateValue == "casting") {
				startProgressPollingByAndroid();
			}
			refreshBuiltinPanelProgressSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("currentTime" to currentTimeValue));
		},
		nativeErrorWithCallbacks(options.fail, options.complete),
	);
}

fun setCastVolumeByAndroid(options: SetCastVolumeOptions): Unit {
	// The negated range check also rejects NaN, because every comparison with NaN is false.
	if (!(options.volume >= 0 && options.volume <= 1)) {
		failWithCallbacks(options.fail, options.complete, 9030002, "volume 必须在 0 到 1 之间");
		return;
	}
	// 记录发起时的设备与请求代次，回调时据此识别已过期的结果。
	val targetDeviceId = currentCastDeviceIdByAndroid();
	// Taking a new generation makes any earlier pending volume result stale.
	val requestGeneration = invalidateVolumeRequestsByAndroid();
	CastScreenNative.setVolume(
		options.volume.toDouble(),
		{ res ->
			var confirmedVolume = options.volume;
			var hasConfirmedVolume = false;
			try {
				val payload = JSON.parse(res);
				if (payload is UTSJSONObject) {
					val responseVolume = payload.get("volume");
					if (responseVolume != null) {
						val normalizedResponse = parseFloat(jsonString(responseVolume));
						// A receiver value outside 0..1, or a missing one, counts as unconfirmed.
						// The call then fails even though the native side reported success.
						if (!isNaN(normalizedResponse) && normalizedResponse >= 0 && normalizedResponse <= 1) {
							confirmedVolume = normalizedResponse;
							hasConfirmedVolume = true;
						}
					}
				}
			} catch (_e: Throwable) {
				// 解析失败时按未确认音量处理。
			}
			// The staleness check runs after parsing. A stale result fails without touching the
			// stored volume.
			if (!isCurrentVolumeRequestByAndroid(requestGeneration, targetDeviceId)) {
				failWithCallbacks(options.fail, options.complete, 9030008, "音量设置结果已失效");
				return@setVolume;
			}
			if (!hasConfirmedVolume) {
				failWithCallbacks(options.fail, options.complete, 9030009, "接收端未返回已确认音量");
				return@setVolume;
			}
			volumeValue = confirmedVolume;
			volumeKnownValue = true;
			// Setting volume to 0 keeps the last non-zero level.
			if (confirmedVolume > 0) {
				lastNonZeroVolumeValue = volumeValue;
			}
			emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to true, "source" to "androidSetVolume"));
			refreshBuiltinPanelVolumeSnapshot();
			okWithCallbacks(options.success, options.complete, _uO("volume" to volumeValue, "volumeKnown" to true));
		},
		{ code, message ->
			if (!isCurrentVolumeRequestByAndroid(requestGeneration, targetDeviceId)) {
				// Stale failures go only to the callbacks. They skip the snapshot resync and the
				// volumeChange event, so a newer request's state is left alone.
				val staleError = CastFailImpl(code, message);
				invokeAndroidCastCallback(options.fail, staleError);
				invokeAndroidCastCallback(options.complete, staleError);
				return@setVolume;
			}
			// The session snapshot is re-read because a failed set leaves the receiver volume
			// uncertain.
			syncSessionSnapshotFromJson(CastScreenNative.getSessionSnapshotLite());
			emit("volumeChange", _uO("volume" to volumeValue, "volumeKnown" to volumeKnownValue, "source" to "androidSetVolumeFailed"));
			refreshBuiltinPanelVolumeSnapshot();
			nativeErrorWithCallbacks(options.fail, options.complete)(code, message);
		},
	);
}

fun failCastPlaybackRateByAndroid(
	options: SetCastPlaybackRateOptions,
	code: Number,
	message: String,
): Unit {
	val error = CastFailImpl(code, message);
	// Unlike the other commands, every playback-rate failure, validation failures included, is
	// stored as lastError and emitted as "error".
	lastError = error;
	emit("error", error);
	refreshBuiltinPanelSnapshot();
	invokeAndroidCastCallback(options.fail, error);
	invokeAndroidCastCallback(options.complete, error);
}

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
	val normalizedRate = normalizedPlaybackRateByAndroid(options.rate);
	CastScreenNative.setPlaybackRate(
		normalizedRate.toDouble(),
		{ res ->
			var confirmedRate = normalizedRate;
			// An empty or unparsable response keeps the normalized requested rate.
			try {
				val payload = JSON.parse(res);
				if (payload is UTSJSONObject) {
					confirmedRate = normalizedPlaybackRateByAndroid(jsonNumber(payload, "playbackRate", confirmedRate));
				}
			} catch (_e: Throwable) {
				// 空响应允许，继续采用原生确认成功后的归一化倍率。
			}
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
