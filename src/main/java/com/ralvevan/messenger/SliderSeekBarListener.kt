/*
 * Forwards every SeekBar progress change to onChange, whether it comes from the user or from code;
 * touch start and stop do nothing.
 */
package com.ralvevan.messenger

import android.widget.SeekBar

class SliderSeekBarListener internal constructor(
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) { onChange(value) }
    override fun onStartTrackingTouch(bar: SeekBar) = Unit
    override fun onStopTrackingTouch(bar: SeekBar) = Unit
}
