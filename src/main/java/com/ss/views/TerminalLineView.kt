/*
 * A view that fills a bar from its left edge over 500 ms and then calls back.
 */
package com.ss.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A line that draws itself from left to right.
 */
class TerminalLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.WHITE }
    private var progress = 0f

    fun setColor(color: Int) {
        paint.color = color
        // Redraws, so a bar that is already drawn takes the new colour at once.
        invalidate()
    }

    fun start(onEnd: () -> Unit) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500
            addUpdateListener {
                // progress runs from 0 to 1 and stays at 1 after the animation ends.
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        // Example: a view 300 px wide at progress 0.5 fills 150 px across its full height.
        canvas.drawRect(0f, 0f, width * progress, height.toFloat(), paint)
    }
}
