package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** Public payload shape for custom progress thumb icon. */
open class CastPanelProgressThumbIcon(
    @JsonNotNull
    var type: String,
    
    var dataUri: String? = null,
) : UTSObject()
