/*
 * Carries one report of the cast module's state as a single UTSObject. It covers what the plugin
 * and platform support, the found devices, the current playback session, the last error, the
 * status of the text track on the receiver, and the checks still pending at runtime. Every
 * property is an open var, and the class has no behaviour of its own.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CastDiagnostics(
	@JsonNotNull
	open var plugin: String,
	@JsonNotNull
	open var version: String,
	@JsonNotNull
	open var platform: String,
	@JsonNotNull
	open var adapter: String,
	@JsonNotNull
	open var supported: Boolean,
	@JsonNotNull
	open var runtimeAvailable: Boolean,
	@JsonNotNull
	open var discovery: Boolean,
	@JsonNotNull
	open var builtinPanel: Boolean,
	@JsonNotNull
	open var mediaCast: Boolean,
	@JsonNotNull
	open var requiresCustomBase: Boolean,
	@JsonNotNull
	open var deviceCount: Number,
	@JsonNotNull
	open var includeDevices: Boolean,
	@JsonNotNull
	open var devices: UTSArray<CastDevice>,
	@JsonNotNull
	open var deviceAvailable: Boolean,
	@JsonNotNull
	open var playbackAvailable: Boolean,
	@JsonNotNull
	open var state: String,
	@JsonNotNull
	open var currentDeviceName: String,
	@JsonNotNull
	open var hasCurrentMedia: Boolean,
	@JsonNotNull
	open var currentTime: Number,
	@JsonNotNull
	open var duration: Number,
	@JsonNotNull
	open var volume: Number,
	@JsonNotNull
	open var lastErrorCode: Number,
	@JsonNotNull
	open var lastErrorMessage: String,
	@JsonNotNull
	open var textTrackRequested: Boolean,
	@JsonNotNull
	open var textTrackId: String,
	open var textTrackKind: String?,
	open var textTrackFormat: String?,
	@JsonNotNull
	open var receiverTextSupport: String,
	@JsonNotNull
	open var receiverTextDisplayStatus: String,
	@JsonNotNull
	open var receiverTextNeedsNotice: Boolean,
	@JsonNotNull
	open var receiverTextDisplayConfirmed: Boolean,
	@JsonNotNull
	open var receiverTextObservedTrackCount: Number,
	@JsonNotNull
	open var receiverTextNotice: String,
	@JsonNotNull
	open var pendingRuntimeChecks: UTSArray<String>,
	@JsonNotNull
	open var currentMediaRequiresRealTVAcceptance: Boolean,
	@JsonNotNull
	open var message: String
) : UTSObject()
