// Stand-in for BRVAH's OnItemClickListener: a RecyclerView touch listener that reports a tap on an item.
package com.chad.library.adapter.base.listener

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * Reports single taps only. BRVAH's click listeners also handle long presses and clicks on child
 * views.
 */
abstract class OnItemClickListener : RecyclerView.OnItemTouchListener {
    private var detector: GestureDetector? = null

    abstract fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int)

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        detector = detector ?: GestureDetector(rv.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val child = rv.findChildViewUnder(e.x, e.y) ?: return false
                rv.getChildAdapterPosition(child).let { if (it >= 0) onSimpleItemClick(rv.adapter as? BaseQuickAdapter<*, *>, child, it) }
                return true
            }
        })
        detector!!.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
