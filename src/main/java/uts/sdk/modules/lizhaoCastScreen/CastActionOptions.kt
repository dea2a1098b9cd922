/*
 * Options for a cast action, with optional success, fail and complete callbacks that default to
 * null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

open class CastActionOptions constructor(var success: ((result: Any?) -> Unit)? = null, var fail: ((error: CastFail) -> Unit)? = null, var complete: ((result: Any?) -> Unit)? = null) : UTSObject() {
}
