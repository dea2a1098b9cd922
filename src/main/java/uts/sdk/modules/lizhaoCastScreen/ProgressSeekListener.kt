/*
 * Converts SeekBar progress into a clamped playback time, showing it in the label while the user
 * drags and sending a seek action once the drag ends.
 */
package uts.sdk.modules.lizhaoCastScreen

import android.widget.SeekBar
import android.widget.TextView

internal class ProgressSeekListener(
  private val safeDuration: Double,
  private val seekMax: Int,
  private val currentTimeLabel: TextView,
  private val onAction: (String) -> Unit
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
    if (!fromUser) return
    // For example, progress 500 of 1000 over 90 gives 45.0; coerceIn keeps the result within
    // 0..safeDuration.
    val value = (progress * safeDuration / seekMax).coerceIn(0.0, safeDuration)
    currentTimeLabel.text = CastScreenNative.formatTime(value)
  }

  override fun onStopTrackingTouch(bar: SeekBar?) {
    val value = ((bar?.progress ?: 0) * safeDuration / seekMax).coerceIn(0.0, safeDuration)
    currentTimeLabel.text = CastScreenNative.formatTime(value)
    CastScreenNative.emitPanelSeekAction(onAction, value, safeDuration)
  }

  override fun onStartTrackingTouch(bar: SeekBar?) = Unit
}
