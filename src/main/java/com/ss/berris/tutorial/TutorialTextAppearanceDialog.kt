/*
 * Runs the tutorial step that lets the user pick a terminal text size on a wheel, building on the
 * typeface dialog it extends. The wheel offers sizes 5 to 16 and starts at the stored size. A
 * non-premium user without the "textSize" unlock is sent to an ad. The chosen size is saved only
 * when the reward arrives, and clearing posts the original size again.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.view.View

import com.aigestudio.wheelpicker.WheelPicker
import com.ss.arison.configs.TextSizeChangeEvent
import com.ss.berries.R
import com.ss.common.ads.AbsInterstitialAd
import com.ss.views.CodingTextView

import org.greenrobot.eventbus.EventBus

class TutorialTextAppearanceDialog(activity: Activity, tutorial: Boolean = true, ad: AbsInterstitialAd?) : TutorialSelectTypefaceDialog(activity, tutorial, ad) {

    /**
     * Stays 0 until the wheel reports a selection, so 0 means nothing was picked.
     */
    var size: Int = 0

    /**
     * Read once at construction, with 11 passed to getTextSize. Used as the wheel's start
     * position, as the threshold for the earn button and as the size restored by clear.
     */
    private var originalSize = configs.getTextSize(11)

    override fun setContentView() {
        setContentView(R.layout.dialog_tutorial_text_appearance)

        // Twelve entries from 5 to 16; position 0 maps to size 5 and position 11 to size 16.
        val sizes = (0 until 12).map { it + 5 }

        val btnEarn = findViewById<View>(com.ss.a2is.eliseo.R.id.btn_earn_points)

        val wheel = findViewById<WheelPicker>(R.id.wheelPicker)
        wheel?.data = sizes
        wheel?.setSelectedItemPosition(sizes.indexOf(originalSize))
        wheel?.setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener {
            override fun onWheelScrolled(offset: Int) {
            }

            override fun onWheelSelected(position: Int) {
                size = sizes[position]

                // The earn-points button shows only for sizes below the original. For example, an
                // original of 11 shows it for 5 to 10.
                if (size < originalSize) {
                    btnEarn?.visibility = View.VISIBLE
                } else {
                    btnEarn?.visibility = View.GONE
                }
            }

            override fun onWheelScrollStateChanged(state: Int) {
            }
        })
    }

    override fun preview() {
        val codingTextView = findViewById<CodingTextView>(com.ss.a2is.eliseo.R.id.button_ctv)
        if (!isPremium && !unlockedItems.contains("textSize")) {
            setLoadAd(true)
            codingTextView?.setTextAutoTyping(context.getString(R.string.watch_ad_to_apply)) {}
        }
        super.preview()
    }

    override fun onRewarded() {
        // Skips the write if the wheel was never moved, so the stored size is kept.
        if (size > 0)
            configs.setTextSize(size)
        super.onRewarded()
    }

    override fun clear() {
        super.clear()
        // Runs after the parent's clear and re-broadcasts the size read at construction, so
        // listeners that followed the wheel go back to it.
        EventBus.getDefault().post(TextSizeChangeEvent(originalSize))
    }

}
