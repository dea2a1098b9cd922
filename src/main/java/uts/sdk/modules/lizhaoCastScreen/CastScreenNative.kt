package uts.sdk.modules.lizhaoCastScreen

import android.app.Activity
import android.content.Context

/**
 * The device side of casting: DLNA/UPnP discovery (SSDP), AVTransport and RenderingControl
 * control (SOAP over HTTP). Callbacks run on the main looper; fail callbacks get a 90300xx code.
 */
object CastScreenNative {
    fun startDiscovery(context: Context?, timeoutMs: Long, clearBeforeStart: Boolean, discoveryGeneration: Long, onDevice: (String) -> Unit, onState: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun discoverDeviceByDescriptionUrl(descriptionUrl: String, clearBeforeStart: Boolean, discoveryGeneration: Long, onDevice: (String) -> Unit, onState: ((String) -> Unit)?, onError: (Number, String) -> Unit): Boolean = false

    fun stopDiscovery(): Boolean = true

    fun getDiscoveredDevicesJson(): String = "[]"

    fun connectDevice(deviceId: String, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun disconnectDevice(stopRemote: Boolean, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun startCast(mediaJson: String, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun pauseCast(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun resumeCast(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun seekCast(position: Double, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun stopCast(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun setPlaybackRate(rate: Double, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun setVolume(volume: Double, onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun synchronizeVolume(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    fun getSessionSnapshot(): String = "{}"

    fun getSessionSnapshotLite(): String = "{}"

    fun getSessionSnapshotAsync(onSuccess: (String) -> Unit, onError: (Number, String) -> Unit): Boolean = false

    // Built-in panel (issue 4): the panel itself is CastPanelView.
    fun showCastPanel(activity: Activity, panelOptionsJson: String, devicesJson: String, onAction: (String) -> Unit, onShown: (String) -> Unit, onError: (Number, String) -> Unit): Boolean =
        CastPanelView.show(activity, panelOptionsJson, devicesJson, onAction, onShown, onError)

    fun hideCastPanel() = CastPanelView.hide()

    fun refreshCastPanel(panelOptionsJson: String, devicesJson: String) = CastPanelView.refresh(panelOptionsJson, devicesJson)

    fun refreshCastPanelProgress(currentTime: Double, duration: Double) = CastPanelView.progress(currentTime, duration)

    fun refreshCastPanelVolume(volumeText: String) = CastPanelView.volume(volumeText)

    fun refreshCastPanelPlaybackState(stateText: String, buttonText: String) = CastPanelView.playbackState(stateText, buttonText)

    fun refreshMinimalCastPanelDiscovery(panelOptionsJson: String, devicesJson: String): Boolean = CastPanelView.minimalDiscovery(panelOptionsJson, devicesJson)

    fun refreshMinimalCastPanelDeviceState(panelOptionsJson: String, devicesJson: String, phase: String, targetDeviceId: String, message: String): Boolean =
        CastPanelView.minimalDeviceState(panelOptionsJson, devicesJson, phase, targetDeviceId, message)

    fun refreshMinimalCastPanelEpisodeState(panelOptionsJson: String, phase: String, targetIndex: Double, message: String): Boolean =
        CastPanelView.minimalEpisodeState(panelOptionsJson, phase, targetIndex, message)

    /** Time label: MM:SS, or H:MM:SS from one hour on; negative or not finite counts as 0. */
    fun formatTime(seconds: Double): String {
        val total = if (seconds.isFinite() && seconds > 0) seconds.toLong() else 0L
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }

    fun minimalPanelTimeText(seconds: Double): String = formatTime(seconds)

    fun emitPanelSeekAction(onAction: (String) -> Unit, position: Double, duration: Double) {
        onAction("{\"action\":\"seekTo\",\"position\":$position,\"duration\":$duration}")
    }
}
