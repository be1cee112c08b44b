// Stand-in for the LuckyWheel library: a wheel of equal slots that turns to a given slot, then calls back.
package com.bluehomestudio.luckywheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

fun interface OnLuckyWheelReachTheTarget {
    fun onReachTarget()
}

class LuckyWheel(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /** The slots' labels, clockwise from the top. */
    var labels = List(8) { "" }
    private var listener: OnLuckyWheelReachTheTarget? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 36f
    }

    fun setLuckyWheelReachTheTarget(listener: OnLuckyWheelReachTheTarget) {
        this.listener = listener
    }

    /** Turns four times and more, stopping with the 0-based slot [target] at the top. */
    fun rotateWheelTo(target: Int) {
        val slot = 360f / labels.size
        animate().rotation(rotation - rotation % 360 + 1440 - slot * (target + 0.5f)).setDuration(3000)
                .withEndAction { listener?.onReachTarget() }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = minOf(cx, cy)
        val slot = 360f / labels.size
        labels.forEachIndexed { i, label ->
            paint.color = if (i % 2 == 0) 0xFF3F51B5.toInt() else 0xFFFFC107.toInt()
            canvas.drawArc(RectF(cx - r, cy - r, cx + r, cy + r), slot * i - 90, slot, true, paint)
            paint.color = if (i % 2 == 0) Color.WHITE else Color.BLACK
            canvas.save()
            canvas.rotate(slot * (i + 0.5f), cx, cy)
            canvas.drawText(label, cx, cy - r * 0.7f, paint)
            canvas.restore()
        }
    }
}
