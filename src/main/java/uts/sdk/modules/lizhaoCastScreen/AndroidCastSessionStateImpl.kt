/*
 * Holds one snapshot of a cast session: whether it is initialized and discovering, its state, the
 * current device and media, the known devices, playback time, duration, volume, rate and the last
 * error. The constructor copies each argument into the matching property. notNull delegates and
 * lateinit throw when read before they are set, and because the constructor sets them all, every
 * property is readable afterwards. The devices array is stored by reference, so later changes to
 * that array also appear in the snapshot.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray
import kotlin.properties.Delegates

open class AndroidCastSessionStateImpl : CastSessionState {
    override var initialized: Boolean by Delegates.notNull()
    override var discovering: Boolean by Delegates.notNull()
    override lateinit var state: String
    override var currentDevice: CastDevice? = null
    override var currentMedia: CastMediaSource? = null
    override lateinit var devices: UTSArray<CastDevice>
    override lateinit var currentTime: Number
    override lateinit var duration: Number
    override lateinit var volume: Number
    override var volumeKnown: Boolean by Delegates.notNull()
    override lateinit var playbackRate: Number
    override var lastError: CastFail? = null

    constructor(snapshotInitialized: Boolean, snapshotDiscovering: Boolean, snapshotState: String, snapshotCurrentDevice: CastDevice?, snapshotCurrentMedia: CastMediaSource?, snapshotDevices: UTSArray<CastDevice>, snapshotCurrentTime: Number, snapshotDuration: Number, snapshotVolume: Number, snapshotVolumeKnown: Boolean, snapshotPlaybackRate: Number, snapshotLastError: CastFail?) {
        this.initialized = snapshotInitialized
        this.discovering = snapshotDiscovering
        this.state = snapshotState
        this.currentDevice = snapshotCurrentDevice
        this.currentMedia = snapshotCurrentMedia
        this.devices = snapshotDevices
        this.currentTime = snapshotCurrentTime
        this.duration = snapshotDuration
        this.volume = snapshotVolume
        this.volumeKnown = snapshotVolumeKnown
        this.playbackRate = snapshotPlaybackRate
        this.lastError = snapshotLastError
    }
}
