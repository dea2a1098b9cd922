/*
 * Wraps a CastCapabilities object and exposes its thirteen fields as read-write properties that
 * forward straight to it, so a change made through the wrapper or through the wrapped object is
 * seen by both. The wrapper stores nothing but that reference. The init block sets the reference
 * from the constructor argument before any property can be read.
 */
package uts.sdk.modules.lizhaoCastScreen

public open class CastCapabilitiesByJsProxy(ins: CastCapabilities) {
    /**
     * This is public and mutable, so assigning another CastCapabilities here points every property
     * of this wrapper at that object instead.
     */
    public lateinit var __instance: CastCapabilities
    init {
        __instance = ins
    }
    /**
     * Like every property below, this has no backing field: its getter and setter read and write
     * the member of the same name on __instance.
     */
    public open var supported: Boolean
        get() {
            return this.__instance.supported
        }
        set(value) {
            this.__instance.supported = value
        }
    public open var platform: String
        get() {
            return this.__instance.platform
        }
        set(value) {
            this.__instance.platform = value
        }
    public open var adapter: String
        get() {
            return this.__instance.adapter
        }
        set(value) {
            this.__instance.adapter = value
        }
    public open var discovery: Boolean
        get() {
            return this.__instance.discovery
        }
        set(value) {
            this.__instance.discovery = value
        }
    public open var builtinPanel: Boolean
        get() {
            return this.__instance.builtinPanel
        }
        set(value) {
            this.__instance.builtinPanel = value
        }
    public open var mediaCast: Boolean
        get() {
            return this.__instance.mediaCast
        }
        set(value) {
            this.__instance.mediaCast = value
        }
    public open var systemRoute: Boolean
        get() {
            return this.__instance.systemRoute
        }
        set(value) {
            this.__instance.systemRoute = value
        }
    public open var pause: Boolean
        get() {
            return this.__instance.pause
        }
        set(value) {
            this.__instance.pause = value
        }
    public open var resume: Boolean
        get() {
            return this.__instance.resume
        }
        set(value) {
            this.__instance.resume = value
        }
    public open var seek: Boolean
        get() {
            return this.__instance.seek
        }
        set(value) {
            this.__instance.seek = value
        }
    public open var volume: Boolean
        get() {
            return this.__instance.volume
        }
        set(value) {
            this.__instance.volume = value
        }
    public open var requiresCustomBase: Boolean
        get() {
            return this.__instance.requiresCustomBase
        }
        set(value) {
            this.__instance.requiresCustomBase = value
        }
    /**
     * This is the only nullable property, and a null written here is passed to the wrapped object
     * unchanged.
     */
    public open var reason: String?
        get() {
            return this.__instance.reason
        }
        set(value) {
            this.__instance.reason = value
        }
}
