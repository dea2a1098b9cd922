/*
 * Builds a cast event from a name and payload, and stamps it with Date.now() when it is
 * constructed.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.Date

open class AndroidCastEventImpl(name: String, payload: Any?) : CastEvent {
  override lateinit var name: String
  override var payload: Any? = null
  override var timestamp: Number? = null

  init {
    this.name = name
    this.payload = payload
    this.timestamp = Date.now()
  }
}
