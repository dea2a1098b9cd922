/*
 * Wraps a CastSessionState and exposes each of its properties as a getter and setter pair, giving
 * callers plain method access instead of property syntax. Every call reads or writes straight
 * through to the wrapped instance, so the proxy keeps no copy of its own: changes made through it
 * are seen by anyone else holding that instance, and the other way round.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray

open class CastSessionStateByJsProxy(ins: CastSessionState) {
  /**
   * Assigned by init during construction, so every accessor below finds it set; being open and
   * var, it can still be replaced later, and the accessors then follow the new instance.
   */
  open lateinit var __instance: CastSessionState

  init {
    __instance = ins
  }

  open fun getInitialized(): Boolean = __instance.initialized
  open fun setInitialized(value: Boolean) { __instance.initialized = value }

  open fun getDiscovering(): Boolean = __instance.discovering
  open fun setDiscovering(value: Boolean) { __instance.discovering = value }

  open fun getState(): String = __instance.state
  open fun setState(value: String) { __instance.state = value }

  open fun getCurrentDevice(): CastDevice? = __instance.currentDevice
  open fun setCurrentDevice(value: CastDevice?) { __instance.currentDevice = value }

  open fun getCurrentMedia(): CastMediaSource? = __instance.currentMedia
  open fun setCurrentMedia(value: CastMediaSource?) { __instance.currentMedia = value }

  open fun getDevices(): UTSArray<CastDevice> = __instance.devices
  open fun setDevices(value: UTSArray<CastDevice>) { __instance.devices = value }

  open fun getCurrentTime(): Number = __instance.currentTime
  open fun setCurrentTime(value: Number) { __instance.currentTime = value }

  open fun getDuration(): Number = __instance.duration
  open fun setDuration(value: Number) { __instance.duration = value }

  open fun getVolume(): Number = __instance.volume
  open fun setVolume(value: Number) { __instance.volume = value }

  open fun getVolumeKnown(): Boolean = __instance.volumeKnown
  open fun setVolumeKnown(value: Boolean) { __instance.volumeKnown = value }

  open fun getPlaybackRate(): Number = __instance.playbackRate
  open fun setPlaybackRate(value: Number) { __instance.playbackRate = value }

  open fun getLastError(): CastFail? = __instance.lastError
  open fun setLastError(value: CastFail?) { __instance.lastError = value }
}
