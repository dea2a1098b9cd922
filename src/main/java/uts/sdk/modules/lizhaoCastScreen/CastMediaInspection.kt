/*
 * Holds the result of checking a media source for casting. It has ten boolean flags that default
 * to false, a media kind typed as Any, lists of risk flags and suggestions, and a message. Every
 * field is marked @JsonNotNull, and the last four have no default, so the caller must supply them.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

public open class CastMediaInspection(
    @JsonNotNull
    open var castable: Boolean = false,
    @JsonNotNull
    open var emptyUrl: Boolean = false,
    @JsonNotNull
    open var httpUrl: Boolean = false,
    @JsonNotNull
    open var localFile: Boolean = false,
    @JsonNotNull
    open var drmSuspected: Boolean = false,
    @JsonNotNull
    open var authSuspected: Boolean = false,
    @JsonNotNull
    open var lanAddress: Boolean = false,
    @JsonNotNull
    open var likelyVideo: Boolean = false,
    @JsonNotNull
    open var likelyAudio: Boolean = false,
    @JsonNotNull
    open var likelyImage: Boolean = false,
    @JsonNotNull
    open var mediaKind: Any,
    @JsonNotNull
    open var riskFlags: UTSArray<String>,
    @JsonNotNull
    open var suggestions: UTSArray<String>,
    @JsonNotNull
    open var message: String
) : UTSObject()
