/*
 * Maps a SeekBar position to a time in the minimal panel: dragging only refreshes the label, and
 * releasing the thumb emits one seek action.
 */
package uts.sdk.modules.lizhaoCastScreen

import android.widget.SeekBar
import android.widget.TextView

/** Seek listener for the minimal panel progress bar. */
internal class MinimalProgressSeekListener(
  private val currentLabel: TextView,
  private val safeDuration: Double,
  private val seekMax: Int,
  private val onAction: (String) -> Unit
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(activeSeekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    if (!fromUser) return
    // Time is linear in progress: duration 120 with seekMax 1000 and progress 250 gives 30.0.
    currentLabel.text = CastScreenNative.minimalPanelTimeText(safeDuration * progress.toDouble() / seekMax.toDouble())
  }

  override fun onStopTrackingTouch(activeSeekBar: SeekBar?) {
    val seekTime = safeDuration * ((activeSeekBar?.progress ?: 0).toDouble()) / seekMax.toDouble()
    CastScreenNative.emitPanelSeekAction(onAction, seekTime, safeDuration)
  }

  override fun onStartTrackingTouch(activeSeekBar: SeekBar?) = Unit
}
