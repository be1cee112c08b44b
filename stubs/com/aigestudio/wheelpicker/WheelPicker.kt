// Stands in for the WheelPicker library: a NumberPicker wheel of data's values that reports the picked position.
package com.aigestudio.wheelpicker

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/**
 * Only onWheelSelected ever fires here. The library also reports scrolls and scroll-state changes.
 */
class WheelPicker(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs) {
    interface OnWheelChangeListener {
        fun onWheelScrolled(offset: Int)
        fun onWheelSelected(position: Int)
        fun onWheelScrollStateChanged(state: Int)
    }

    var data: List<*> = listOf<Any>()
        set(value) {
            field = value
            displayedValues = null
            maxValue = value.size - 1
            displayedValues = value.map { "$it" }.toTypedArray()
        }

    fun setSelectedItemPosition(position: Int) = setValue(position)

    fun setOnWheelChangeListener(listener: OnWheelChangeListener) =
        setOnValueChangedListener { _, _, position -> listener.onWheelSelected(position) }
}
