package com.ss.berris.store

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import billing.EarnPointsAnalystics
import com.ss.berries.R
import com.ss.berris.ads.RewardedAd
import com.ss.berris.impl.Methods
import com.ss.common.ads.AbsInterstitialAd
import com.ss.common.ads.RewardedAdListener
import indi.shinado.piping.bridge.IConfigBridge.Status
import indi.shinado.piping.config.InternalConfigs

/** Fills the dialog with [message], a cancel button and a button labelled [ok] that runs [onOk]. */
fun Dialog.offer(message: Int, ok: Int, onOk: () -> Unit) {
    // Replaces the content view, so the last offer call on a dialog wins.
    setContentView(R.layout.ads_dialog)
    findViewById<TextView>(R.id.ads_message).setText(message)
    findViewById<Button>(R.id.ads_ok).run {
        setText(ok)
        setOnClickListener { onOk() }
    }
    // Only cancel dismisses by itself. onOk must dismiss if it wants the dialog closed.
    findViewById<View>(R.id.ads_cancel).setOnClickListener { dismiss() }
}

/**
 * Unlocks an item by an ad: the interstitial when asked for and loaded, else a rewarded ad. The path ends
 * in the callback given to doShow(then): NONE after the interstitial or after a reward and its close,
 * AD_DISABLED at once where ads are disabled; a failed load says so and, like an ad closed early, ends nothing.
 */
open class WatchAdToApplyDialog(val activity: Activity, val from: String, preview: String,
                                private val interstitial: Boolean = false, private val ad: AbsInterstitialAd? = null) :
        Dialog(activity, com.ss.views.R.style.MGDialog) {
    /**
     * No-op by default, so a plain doShow() works with nothing to notify.
     */
    private var then: (Status) -> Unit = {}
    protected open val message = R.string.ads_watch_to_unlock

    open fun doShow() {
        offer(message, R.string.ads_watch_ad) { load() }
        show()
    }

    fun doShow(then: (Status) -> Unit) {
        // Stored before showing. A plain doShow() keeps whatever callback was set last.
        this.then = then
        doShow()
    }

    fun load() {
        // Ends right away: no ad loads, and the callback gets AD_DISABLED.
        if (Methods.isAdsDisabled()) return end(Status.AD_DISABLED)
        // show returns false when no interstitial is loaded, and the flow then falls through to a
        // rewarded ad.
        if (interstitial && ad != null && ad.show { end(Status.NONE) }) return
        val rewardedAd = RewardedAd(activity)
        rewardedAd.listener = object : RewardedAdListener {
            // Closing the ad without a reward ends nothing and leaves the dialog open.
            var rewarded = false

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) =
                    Toast.makeText(activity, "Error: $errorCode", Toast.LENGTH_LONG).show()

            override fun onRewardedVideoAdLoaded() = rewardedAd.show()

            override fun onRewarded(amount: Int) {
                rewarded = true
            }

            override fun onRewardedVideoAdClosed() {
                if (rewarded) end(Status.NONE)
            }

            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}
            override fun onRewardedVideoCompleted() {}
        }
        rewardedAd.load()
    }

    private fun end(status: Status) {
        // Dismisses before notifying, so the callback finds this dialog already closed.
        dismiss()
        then(status)
    }
}

/** Offers applying a locked item for free by watching a rewarded ad; cb hears how it ended. */
class ApplyForFreeDialog(activity: Activity, from: String, preview: String) :
        WatchAdToApplyDialog(activity, from, preview) {
    override val message = R.string.ads_apply_free

    /**
     * Always uses the rewarded ad, because interstitial keeps its false default.
     */
    fun show(cb: (Status) -> Unit) = doShow(cb)
}

/** The free-premium offer: its button opens the lucky draw; each show counts a display. */
class GoPremiumFreeDialog(activity: Activity, private val from: String) :
        Dialog(activity, com.ss.views.R.style.MGDialog) {
    init {
        offer(R.string.ads_free_premium, R.string.lucky_draw) {
            // Dismissed before launching, so the offer doesn't stay behind the lucky draw.
            dismiss()
            activity.startActivity(Intent(activity, GoPremiumFreeActivity::class.java))
        }
    }

    override fun show() {
        InternalConfigs(context).run {
            // Each show bumps both counters.
            addDisplayedTime("free_premium")
            addDisplayedTime("free_premium_v2")
        }
        EarnPointsAnalystics.log(context, "gpf_${from}_show")
        super.show()
    }
}
