/*
 * Describes a cast session snapshot: setup and discovery flags, state string, device and media,
 * found devices, playback position, volume, rate and last failure.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray

interface CastSessionState {
  var initialized: Boolean
  var discovering: Boolean
  var state: String
  var currentDevice: CastDevice?
  var currentMedia: CastMediaSource?
  var devices: UTSArray<CastDevice>
  var currentTime: Number
  var duration: Number
  var volume: Number
  var volumeKnown: Boolean
  var playbackRate: Number
  var lastError: CastFail?
}
