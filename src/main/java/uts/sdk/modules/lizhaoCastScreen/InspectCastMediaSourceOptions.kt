package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

/**
 * success receives a typed CastMediaInspection; a missing media is reported by the inspection.
 */
open class InspectCastMediaSourceOptions(
	open var media: CastMediaSource? = null,
	open var success: ((res: CastMediaInspection) -> Unit)? = null,
	open var fail: ((res: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
