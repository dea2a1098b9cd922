package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSBridge
import org.json.JSONException

/*
 * JavaScript-facing wrappers that adapt option objects into the cast control
 * functions and register the session state for JavaScript use.
 *
 * Members used here that are declared elsewhere in the class:
 *   fun seekCast(options: SeekCastOptions)
 *   fun setCastVolume(options: SetCastVolumeOptions)
 *   fun setCastPlaybackRate(options: SetCastPlaybackRateOptions)
 *   fun stopCast(options: CastActionOptions?)
 *   fun getCastSessionState(options: GetCastSessionStateOptions?): CastSessionState
 */

fun seekCastByJs(options: SeekCastOptionsJSONObject): Unit {
    // Each callback is forwarded only if set on the JavaScript object; an unset one is skipped by
    // the safe call.
    seekCast(SeekCastOptions(position = options.position, success = { res ->
        options.success?.invoke(res)
    }, fail = { err ->
        options.fail?.invoke(err)
    }, complete = { res ->
        options.complete?.invoke(res)
    }))
}

fun setCastVolumeByJs(options: SetCastVolumeOptionsJSONObject): Unit {
    setCastVolume(SetCastVolumeOptions(volume = options.volume, success = { res ->
        options.success?.invoke(res)
    }, fail = { err ->
        options.fail?.invoke(err)
    }, complete = { res ->
        options.complete?.invoke(res)
    }))
}

fun setCastPlaybackRateByJs(options: SetCastPlaybackRateOptionsJSONObject): Unit {
    setCastPlaybackRate(SetCastPlaybackRateOptions(rate = options.rate, success = { res ->
        options.success?.invoke(res)
    }, fail = { err ->
        options.fail?.invoke(err)
    }, complete = { res ->
        options.complete?.invoke(res)
    }))
}

@Throws(JSONException::class)
fun stopCastByJs(options: CastActionOptionsJSONObject?): Unit {
    // Null options are passed through as null, so stopCast gets no callbacks at all.
    stopCast(if (options != null) CastActionOptions(success = { res ->
        options!!.success?.invoke(res)
    }, fail = { err ->
        options!!.fail?.invoke(err)
    }, complete = { res ->
        options!!.complete?.invoke(res)
    }) else null)
}

fun getCastSessionStateByJs(options: GetCastSessionStateOptionsJSONObject?): Int {
    // Null options stay null instead of becoming empty callbacks; the state is returned either
    // way.
    val castSessionState = getCastSessionState(if (options != null) GetCastSessionStateOptions(success = { res ->
        options!!.success?.invoke(res)
        return@GetCastSessionStateOptions
    }, fail = { err ->
        options!!.fail?.invoke(err)
        return@GetCastSessionStateOptions
    }, complete = { res ->
        options!!.complete?.invoke(res)
        return@GetCastSessionStateOptions
    }) else null)
    // JavaScript gets back the Int from registering a CastSessionStateByJsProxy around the state,
    // not the CastSessionState itself.
    return UTSBridge.registerJavaScriptClassInstance(CastSessionStateByJsProxy(castSessionState))
}
