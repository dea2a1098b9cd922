/*
 * Holds one exported support snapshot of the casting module: plugin and platform identity,
 * diagnostics, session state, optional device and event lists, and suggested follow-up actions.
 * Every field is marked @JsonNotNull, so each must hold a value when the object is serialized.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Only the four Boolean flags have defaults, all false; every other field must be supplied when
 * constructing.
 */
open class CastSupportBundle(
	@JsonNotNull
	open var plugin: String,
	@JsonNotNull
	open var version: String,
	@JsonNotNull
	open var generatedAt: Number,
	@JsonNotNull
	open var platform: String,
	@JsonNotNull
	open var adapter: String,
	@JsonNotNull
	open var supported: Boolean = false,
	@JsonNotNull
	open var includeDevices: Boolean = false,
	@JsonNotNull
	open var includeRecentEvents: Boolean = false,
	@JsonNotNull
	open var maxEvents: Number,
	@JsonNotNull
	open var diagnostics: CastDiagnostics,
	@JsonNotNull
	open var session: CastSessionState,
	@JsonNotNull
	open var devices: UTSArray<CastDevice>,
	@JsonNotNull
	open var recentEvents: UTSArray<CastEvent>,
	@JsonNotNull
	open var eventCount: Number,
	@JsonNotNull
	open var pendingRuntimeChecks: UTSArray<String>,
	@JsonNotNull
	open var runtimeVerified: Boolean = false,
	@JsonNotNull
	open var recommendedActions: UTSArray<String>,
	@JsonNotNull
	open var message: String
) : UTSObject()
