/*
 * Holds optional colour and thumb-icon settings for the panel's progress bar and episode
 * selection, each defaulting to null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSObject

public open class CastPanelAppearance(
    open var progressColor: String? = null,
    open var progressTrackColor: String? = null,
    open var episodeSelectedColor: String? = null,
    open var progressThumbIcon: CastPanelProgressThumbIcon? = null
) : UTSObject()
