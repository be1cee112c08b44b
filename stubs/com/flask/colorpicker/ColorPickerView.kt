// Stand-in for the flask color picker's ColorPickerView: a hue strip that picks the touched colour.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The picker here is a horizontal strip of fully saturated, fully bright hues, where the library
 * draws a colour wheel.
 */
fun interface OnColorChangedListener {
    fun onColorChanged(selectedColor: Int)
}

class ColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val listeners = ArrayList<OnColorChangedListener>()
    private val paint = Paint()

    private fun hue(f: Float) = Color.HSVToColor(floatArrayOf(f.coerceIn(0f, 1f) * 359.9f, 1f, 1f))

    fun addOnColorChangedListener(listener: OnColorChangedListener) {
        listeners.add(listener)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, IntArray(7) { hue(it / 6f) }, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) = canvas.drawPaint(paint)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_CANCEL) hue(event.x / width).let { c -> listeners.forEach { it.onColorChanged(c) } }
        return true
    }
}
