/*
 * Three callbacks, each null unless set; success and complete take any value, fail a CastFail.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

open class GetCastSessionStateOptions(
	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((res: CastFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
