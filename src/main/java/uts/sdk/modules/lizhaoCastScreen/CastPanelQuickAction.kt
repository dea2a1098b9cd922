package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** Public payload shape for minimal quick action item. */
open class CastPanelQuickAction(
    @JsonNotNull
    var id: String,
    
    @JsonNotNull
    var kind: String,
    
    @JsonNotNull
    var title: String,
    
    var value: String? = null,
    
    var visible: Boolean? = null,
    
    var disabled: Boolean? = null,
    
    var disabledText: String? = null,

) : UTSObject()
