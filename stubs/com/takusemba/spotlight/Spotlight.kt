// Stands in for the Spotlight library: dims the activity and marks its targets one at a time.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.graphics.*
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.takusemba.spotlight.target.SimpleTarget
import kotlin.math.hypot

/**
 * In this stub the overlay is itself a TextView that shows the target's title and description. It
 * adds itself as the last child of the activity's content view, and only its fade-in uses the
 * duration and interpolator. The library also animates each target's circle.
 */
interface OnSpotlightStateChangedListener {
    fun onStarted()
    fun onEnded()
}

/** A touch outside the target moves on, one inside passes through. */
class Spotlight private constructor(activity: Activity) : TextView(activity) {
    private var color = 0
    private var duration = 0L
    private var interpolator: TimeInterpolator? = null
    private var targets: Array<out SimpleTarget> = arrayOf()
    private var index = 0
    private val target get() = targets[index]
    private var closeOnTouch = false
    private var listener: OnSpotlightStateChangedListener? = null
    private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    fun setOverlayColor(color: Int) = apply { this.color = color }

    fun setDuration(duration: Long) = apply { this.duration = duration }

    fun setAnimation(animation: TimeInterpolator) = apply { interpolator = animation }

    fun setTargets(vararg targets: SimpleTarget) = apply { this.targets = targets }

    fun setClosedOnTouchedOutside(close: Boolean) = apply { closeOnTouch = close }

    fun setOnSpotlightStateListener(listener: OnSpotlightStateChangedListener) = apply { this.listener = listener }

    fun start() {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setTextColor(Color.WHITE)
        setPadding(60, 60, 60, 60)
        show()
        alpha = 0f
        animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        (context as Activity).findViewById<ViewGroup>(android.R.id.content)!!.addView(this, -1, -1)
        listener?.onStarted()
    }

    private fun show() {
        text = target.text
        gravity = if (target.point().y < resources.displayMetrics.heightPixels / 2) Gravity.BOTTOM else Gravity.TOP
    }

    private fun centre() = IntArray(2).let {
        getLocationOnScreen(it)
        target.point().apply { offset(-it[0].toFloat(), -it[1].toFloat()) }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(resources.getColor(color))
        centre().let { canvas.drawCircle(it.x, it.y, target.radius, hole) }
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (centre().let { hypot(event.x - it.x, event.y - it.y) } <= target.radius) return false
        if (closeOnTouch && event.action == MotionEvent.ACTION_DOWN) {
            if (index + 1 < targets.size) return true.also { index++; show() }
            (parent as ViewGroup).removeView(this)
            listener?.onEnded()
        }
        return true
    }

    companion object {
        fun with(activity: Activity) = Spotlight(activity)
    }
}
