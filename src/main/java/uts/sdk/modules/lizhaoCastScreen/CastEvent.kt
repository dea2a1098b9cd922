/*
 * Declares a cast event: a name plus an optional payload and timestamp.
 */
package uts.sdk.modules.lizhaoCastScreen

public interface CastEvent {
    open var name: String
    open var payload: Any?
    open var timestamp: Number?
}
