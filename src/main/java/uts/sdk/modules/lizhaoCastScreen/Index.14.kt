package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import org.json.JSONException

// JS-facing wrappers that convert the JS option objects into the native
// option classes and forward them to the cast functions.
fun hideCastPanelByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    // Null options become a null native options object rather than one with empty callbacks.
    // hideCastPanelByAndroid therefore has to handle null itself, and no JS callback can fire in
    // that case.
    return hideCastPanelByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    // The JS callback is read from options each time this lambda runs, not when
                    // the wrapper is built, so a later change to options.success is seen here. A
                    // missing callback is skipped silently, and fail or complete still run on
                    // their own.
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * This wrapper takes non-null options because deviceId is read from them directly. The JS side
 * must always pass an options object.
 */
fun connectDeviceByAndroidByJs(options: ConnectDeviceOptionsJSONObject): Unit {
    return connectDeviceByAndroid(ConnectDeviceOptions(deviceId = options.deviceId, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
@Throws(JSONException::class)
fun disconnectDeviceByAndroidByJs(options: DisconnectDeviceOptionsJSONObject?): Unit {
    return disconnectDeviceByAndroid(if (options != null) {
            DisconnectDeviceOptions(stopRemote = options.stopRemote, success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * deviceId, media and autoConnect are copied one-for-one. Whether a missing deviceId triggers
 * autoConnect is decided by startCastByAndroid.
 */
fun startCastByAndroidByJs(options: StartCastOptionsJSONObject): Unit {
    return startCastByAndroid(StartCastOptions(deviceId = options.deviceId, media = options.media, autoConnect = options.autoConnect, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun pauseCastByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    return pauseCastByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun resumeCastByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    return resumeCastByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun seekCastByAndroidByJs(options: SeekCastOptionsJSONObject): Unit {
    // position is passed through unvalidated. Negative values or values past the media duration
    // are for seekCastByAndroid to reject.
    return seekCastByAndroid(SeekCastOptions(position = options.position, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun setCastVolumeByAndroidByJs(options: SetCastVolumeOptionsJSONObject): Unit {
    // volume is forwarded without range clamping. Bounds are enforced, if at all, by
    // setCastVolumeByAndroid.
    return setCastVolumeByAndroid(SetCastVolumeOptions(volume = options.volume, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun setCastPlaybackRateByAndroidByJs(options: SetCastPlaybackRateOptionsJSONObject): Unit {
    // rate is forwarded as given, so a zero or negative rate reaches setCastPlaybackRateByAndroid
    // unchanged.
    return setCastPlaybackRateByAndroid(SetCastPlaybackRateOptions(rate = options.rate, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
/**
 * As with disconnect, the JSONException declaration is for Java callers only. An exception thrown
 * by stopCastByAndroid passes straight through, and complete is not called from here.
 */
@Throws(JSONException::class)
fun stopCastByAndroidByJs(options: CastActionOptionsJSONObject?): Unit {
    return stopCastByAndroid(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun getCastSessionStateByAndroidByJs(options: GetCastSessionStateOptionsJSONObject?): Int {
    // The session state is not returned to JS as a plain object. It is wrapped in
    // CastSessionStateByJsProxy and registered with UTSBridge, and only the Int that
    // registerJavaScriptClassInstance yields goes back to the caller. The same state may also
    // reach JS a second time through the success callback.
    return UTSBridge.registerJavaScriptClassInstance(CastSessionStateByJsProxy(getCastSessionStateByAndroid(if (options != null) {
            GetCastSessionStateOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
        ))
}
/**
 * Unlike the session state and capabilities, diagnostics are returned directly as CastDiagnostics?
 * with no UTSBridge registration. A null return is passed to the caller as is.
 */
fun getCastDiagnosticsByJs(options: GetCastDiagnosticsOptionsJSONObject?): CastDiagnostics? {
    return getCastDiagnostics(if (options != null) {
            GetCastDiagnosticsOptions(includeDevices = options.includeDevices, success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun exportCastSupportBundleByJs(options: ExportCastSupportBundleOptionsJSONObject?): CastSupportBundle? {
    // includeDevices, includeRecentEvents and maxEvents are copied without checks. Any limit on
    // maxEvents, including zero or negative values, is left to exportCastSupportBundle.
    return exportCastSupportBundle(if (options != null) {
            ExportCastSupportBundleOptions(includeDevices = options.includeDevices, includeRecentEvents = options.includeRecentEvents, maxEvents = options.maxEvents, success = { bundle ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(bundle)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * media is required and forwarded unchanged. The inspection result is both returned and passed to
 * success.
 */
fun inspectCastMediaSourceByJs(options: InspectCastMediaSourceOptionsJSONObject): CastMediaInspection? {
    return inspectCastMediaSource(InspectCastMediaSourceOptions(media = options.media, success = { inspection ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(inspection)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun initCastByJs(options: InitCastOptionsJSONObject): Unit {
    // discoveryTimeoutMs and sessionSyncIntervalMs are copied as-is. A zero, negative or absent
    // interval is interpreted by initCast, not here.
    return initCast(InitCastOptions(debug = options.debug, autoStartDiscovery = options.autoStartDiscovery, discoveryTimeoutMs = options.discoveryTimeoutMs, sessionSyncIntervalMs = options.sessionSyncIntervalMs, autoRediscoverOnNetworkChange = options.autoRediscoverOnNetworkChange, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun getCastCapabilitiesByJs(options: GetCastCapabilitiesOptionsJSONObject?): Int {
    // Capabilities follow the session-state pattern. The result is wrapped in
    // CastCapabilitiesByJsProxy, and JS receives the registered Int handle rather than the object.
    return UTSBridge.registerJavaScriptClassInstance(CastCapabilitiesByJsProxy(getCastCapabilities(if (options != null) {
            GetCastCapabilitiesOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
        ))
}
fun startDiscoveryByJs(options: StartDiscoveryOptionsJSONObject): Unit {
    // clearBeforeStart and manualDeviceDescriptionUrl are forwarded untouched, and an empty URL
    // string is not treated specially here.
    return startDiscovery(StartDiscoveryOptions(timeoutMs = options.timeoutMs, clearBeforeStart = options.clearBeforeStart, manualDeviceDescriptionUrl = options.manualDeviceDescriptionUrl, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
/**
 * stopDiscovery accepts null options, in which case it runs with no callbacks at all.
 */
fun stopDiscoveryByJs(options: CastActionOptionsJSONObject?): Unit {
    return stopDiscovery(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * The device list is both returned synchronously and offered to the success callback. With null
 * options only the return value carries it.
 */
fun getDiscoveredDevicesByJs(options: GetDiscoveredDevicesOptionsJSONObject?): UTSArray<CastDevice>? {
    return getDiscoveredDevices(if (options != null) {
            GetDiscoveredDevicesOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * Every panel field is copied one-for-one from the JS object with no defaults applied here. A
 * field left unset in JS arrives as whatever the JSON object holds for it.
 */
fun showCastPanelByJs(options: CastPanelOptionsJSONObject?): Unit {
    return showCastPanel(if (options != null) {
            CastPanelOptions(useBuiltinUI = options.useBuiltinUI, panelStyle = options.panelStyle, playbackRates = options.playbackRates, showPlaybackRate = options.showPlaybackRate, playbackRateLabel = options.playbackRateLabel, playbackRateDetectingText = options.playbackRateDetectingText, playbackRateUnsupportedText = options.playbackRateUnsupportedText, minimalQuickActions = options.minimalQuickActions, danmakuSupported = options.danmakuSupported, danmakuEnabled = options.danmakuEnabled, onDanmakuToggle = { enabled, onSuccess, onFail ->
                    val fn: UTSCallback? = options.onDanmakuToggle
                    if (fn != null) {
                        // All three arguments are passed through to the JS onDanmakuToggle, so the
                        // JS side decides when to report back. If no onDanmakuToggle was supplied,
                        // nothing is invoked, and neither onSuccess nor onFail is ever called for
                        // that toggle.
                        fn.invoke(enabled, onSuccess, onFail)
                    }
                }, theme = options.theme, appearance = options.appearance, title = options.title, subtitle = options.subtitle, media = options.media, mediaTitle = options.mediaTitle, mediaSubtitle = options.mediaSubtitle, currentEpisodeIndex = options.currentEpisodeIndex, episodes = options.episodes, currentQuality = options.currentQuality, qualities = options.qualities, currentTime = options.currentTime, duration = options.duration, rememberProgress = options.rememberProgress, showThemeToggle = options.showThemeToggle, showEpisodeControls = options.showEpisodeControls, showQualityControls = options.showQualityControls, showRefresh = options.showRefresh, showCustomAction = options.showCustomAction, customActionText = options.customActionText, success = { result ->
                    val fn: UTSCallback? = options.success
                    if (fn != null) {
                        fn.invoke(result)
                    }
                }, fail = { fail ->
                    val fn: UTSCallback? = options.fail
                    if (fn != null) {
                        fn.invoke(fail)
                    }
                }, complete = { res ->
                    val fn: UTSCallback? = options.complete
                    if (fn != null) {
                        fn.invoke(res)
                    }
                })
        } else {
            null
        })
}
fun hideCastPanelByJs(options: CastActionOptionsJSONObject?): Unit {
    return hideCastPanel(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
/**
 * From here on, the wrappers forward to the functions without the ByAndroid suffix. The option
 * mapping is the same as in the ByAndroid group above.
 */
fun connectDeviceByJs(options: ConnectDeviceOptionsJSONObject): Unit {
    return connectDevice(ConnectDeviceOptions(deviceId = options.deviceId, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
/**
 * Same contract as disconnectDeviceByAndroidByJs. The exception is declared but never caught in
 * this wrapper.
 */
@Throws(JSONException::class)
fun disconnectDeviceByJs(options: DisconnectDeviceOptionsJSONObject?): Unit {
    return disconnectDevice(if (options != null) {
            DisconnectDeviceOptions(stopRemote = options.stopRemote, success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun startCastByJs(options: StartCastOptionsJSONObject): Unit {
    return startCast(StartCastOptions(deviceId = options.deviceId, media = options.media, autoConnect = options.autoConnect, success = { result ->
            val fn: UTSCallback? = options.success
            if (fn != null) {
                fn.invoke(result)
            }
        }, fail = { fail ->
            val fn: UTSCallback? = options.fail
            if (fn != null) {
                fn.invoke(fail)
            }
        }, complete = { res ->
            val fn: UTSCallback? = options.complete
            if (fn != null) {
                fn.invoke(res)
            }
        }))
}
fun pauseCastByJs(options: CastActionOptionsJSONObject?): Unit {
    return pauseCast(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
fun resumeCastByJs(options: CastActionOptionsJSONObject?): Unit {
    return resumeCast(if (options != null) {
            CastActionOptions(success = { result ->
                val fn: UTSCallback? = options.success
                if (fn != null) {
                    fn.invoke(result)
                }
            }, fail = { fail ->
                val fn: UTSCallback? = options.fail
                if (fn != null) {
                    fn.invoke(fail)
                }
            }, complete = { res ->
                val fn: UTSCallback? = options.complete
                if (fn != null) {
                    fn.invoke(res)
                }
            })
        } else {
            null
        })
}
