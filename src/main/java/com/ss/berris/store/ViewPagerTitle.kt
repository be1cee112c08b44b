/*
 * Builds a row of tab titles for a ViewPager and animates it. attach must run first. It inflates
 * one TextView per page, with only the first taken from the large layout, and makes each title
 * switch to its page when tapped. On each page change, the new and the previous title swap text
 * size over 160 ms. animateOut either fades every child (fullscreen) or inserts a back icon at
 * index 0, hides the titles that are not selected and keeps the current one. animateIn removes
 * that icon and brings the titles back. Because the icon moves child indices, code that maps a
 * page to a child adds one while child 0 is an ImageView.
 */
package com.ss.berris.store

import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.ss.berries.R
import com.ss.common.Logger

/**
 * The casts to TextView rely on every child being a title, apart from the optional ImageView back
 * icon at index 0.
 */
class ViewPagerTitle(context: Context, attr: AttributeSet) : LinearLayout(context, attr) {
    var viewPager: ViewPager? = null
    /**
     * Duration in milliseconds of the fade and color animations in animateIn and animateOut.
     */
    private val DURATION: Long = 280
    interface OnBackPressListener {
        fun onBackPressed()
    }

    var onBackPressListener: OnBackPressListener? = null
    /**
     * In animateOut, chooses between fading everything and back-icon mode. In animateIn, it makes
     * the current title fade in like the others instead of turning white.
     */
    var fullscreen = false
    var isLightTheme = false

    init {
        // Animates layout changes such as the back icon being added or removed and titles
        // switching between GONE and VISIBLE.
        layoutTransition = LayoutTransition()
    }

    fun attach(viewPager: ViewPager) {
        this.viewPager = viewPager
        val adapter = viewPager.adapter
        // The adapter must be set before attach, otherwise the !! throws.
        val count = adapter!!.count
        for (i in 0 until count) {
            val textView = LayoutInflater.from(context).inflate(if (i == 0) R.layout.layout_item_tab_title_large else R.layout.layout_item_tab_title_regular, this, false) as TextView
            textView.text = viewPager.adapter!!.getPageTitle(i)
            textView.setOnClickListener { viewPager.setCurrentItem(i, true) }
            addView(textView)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the large first title, and tracks the previously selected page.
            var current = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(p: Int) {
                // A back icon at index 0 shifts every title one child along.
                val shift = if (getChildAt(0) is ImageView) 1 else 0
                val textA: TextView = getChildAt(p + shift) as TextView
                val textB: TextView = getChildAt(current + shift) as TextView
                // Example: moving from page 0 to page 2, page 2's title grows from the regular
                // size to the large one while page 0's title shrinks, so the large size follows
                // the selection.
                val sizeA = textA.textSize
                val sizeB = textB.textSize
                val colorA = textA.textColors.defaultColor
                val colorB = textB.textColors.defaultColor

                // the selected and the previous title swap their text sizes and colors
                val aIn = ObjectAnimator.ofFloat(sizeA, sizeB)
                aIn.duration = 160
                aIn.addUpdateListener { animation -> textA.setTextSize(TypedValue.COMPLEX_UNIT_PX, (animation.animatedValue as Float)) }
                aIn.addListener(PageSelectAnimatorListener(textA, colorB))
                aIn.start()

                val aOut = ObjectAnimator.ofFloat(sizeB, sizeA)
                aOut.duration = 160
                aOut.addUpdateListener { animation -> textB.setTextSize(TypedValue.COMPLEX_UNIT_PX, (animation.animatedValue as Float)) }
                aOut.addListener(PageDeselectAnimatorListener(textB, colorA))
                aOut.start()
                // Updated so the next selection shrinks this title.
                current = p
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    fun animateIn() {
        Logger.d("ViewPagerTitle", "animate in")
        // The icon is removed first so that child i maps to page i in the loop below.
        if(getChildAt(0) is ImageView) {
            Logger.d("ViewPagerTitle", "remove back icon")
            removeViewAt(0)
        }
        val childCount = childCount
        for (i in 0 until childCount) {
            val childAt = getChildAt(i) as TextView

            // Only the current page, when not fullscreen, stays as it is, turning white on dark
            // themes. The others become visible again and fade up from the alpha 0 that animateOut
            // set.
            if (viewPager != null && viewPager!!.currentItem == i && !fullscreen) {
                if(!isLightTheme) {
                    Logger.d("ViewPagerTitle", "not light theme")
                    // Animates setTextColor through the "textColor" property. ArgbEvaluator blends
                    // each color channel rather than the raw integer.
                    val va = ObjectAnimator.ofInt(childAt, "textColor", childAt.textColors.defaultColor, Color.WHITE)
                    va.duration = DURATION
                    va.setEvaluator(ArgbEvaluator())
                    va.start()
                } else {
                    Logger.d("ViewPagerTitle", "is light theme")
                }
            } else {
                Logger.d("ViewPagerTitle", "fade in")
                childAt.visibility= View.VISIBLE
                childAt.animate().alpha(1f).setDuration(DURATION).start()
            }

        }
    }

    fun animateOut() {
        val childCount = childCount
        if(fullscreen) {
            // The range includes childCount, where getChildAt returns null, and the safe calls
            // skip that case.
            for(i in 0..childCount) {
                getChildAt(i)?.animate()?.alpha(0f)?.setDuration(DURATION)?.start()
            }
        } else {

            val backIcon = LayoutInflater.from(context).inflate(R.layout.layout_item_tab_title_back_btn, this, false) as ImageView
            if(!isLightTheme) backIcon.setColorFilter(Color.WHITE)
            // A tap runs the back listener and then restores the titles, which also removes this
            // icon.
            backIcon.setOnClickListener {
                onBackPressListener?.onBackPressed()
                animateIn()
            }
            addView(backIcon, 0)

            // titles are shifted by one after the back icon was inserted at index 0
            for (i in 1..childCount) {
                // childCount was read before the icon was inserted, so 1..childCount covers
                // exactly the old titles at their new positions. Example: with 3 titles, children
                // 1 to 3 map to pages 0 to 2 through i - 1.
                val childAt = getChildAt(i)
                if(childAt is TextView) {
                    if (viewPager!!.currentItem == i - 1) {
                        if(!isLightTheme) {
                            val va = ObjectAnimator.ofInt(childAt, "textColor", childAt.textColors.defaultColor, Color.WHITE)
                            va.duration = DURATION
                            va.setEvaluator(ArgbEvaluator())
                            va.start()
                        }
                    } else {
                        // Alpha 0 gives animateIn's fade a transparent starting point.
                        childAt.visibility = View.GONE
                        childAt.alpha = 0f
                    }
                }
            }
        }

    }

}
