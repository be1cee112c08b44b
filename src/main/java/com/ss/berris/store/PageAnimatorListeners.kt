/*
 * Animator listeners that set a TextView's colour when an animation ends. The select and deselect
 * variants add nothing to the base class, so they differ only by type.
 */
package com.ss.berris.store

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.TextView

open class PageColorAnimatorListener(private val textView: TextView, private val color: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = textView.setTextColor(color)
}

class PageSelectAnimatorListener(textView: TextView, color: Int) : PageColorAnimatorListener(textView, color)

class PageDeselectAnimatorListener(textView: TextView, color: Int) : PageColorAnimatorListener(textView, color)
