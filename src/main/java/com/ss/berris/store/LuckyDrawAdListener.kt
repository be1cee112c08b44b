/*
 * Drives a lucky draw with a rewarded ad. When the ad loads, the listener enables the button,
 * swaps the dialog's button text, hides the progress view and shows the ad right away. onRewarded
 * only sets hasReward. The spin waits for onRewardedVideoAdClosed, which clears the flag, picks a
 * slot, turns luckyWheel to it and, once the wheel stops, dismisses the dialog and credits
 * points[target] to the activity. A load failure disables the button and shows the error code in a
 * toast.
 */
package com.ss.berris.store

import android.app.Dialog
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.bluehomestudio.luckywheel.LuckyWheel
import com.ss.berries.R
import com.ss.common.ads.AbsRewardedAd
import com.ss.common.ads.RewardedAdListener
import com.ss.common.util.CommonUtil

class LuckyDrawAdListener(private val activity: GoPremiumFreeActivity,
                          private val dialog: Dialog,
                          private val button: View,
                          private val rewardedAd: AbsRewardedAd,
                          private val luckyWheel: LuckyWheel,
                          private val points: Array<Int>) : RewardedAdListener {

    /**
     * Set by onRewarded and cleared on close, so an ad closed without a reward spins nothing, and
     * each reward gives one spin.
     */
    var hasReward = false

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        activity.log("onRewardedVideoAdFailedToLoad:$errorCode")
        button.isEnabled = false
        Toast.makeText(activity, "Error: $errorCode", Toast.LENGTH_LONG).show()
    }

    override fun onRewardedVideoAdLeftApplication() {
        activity.log("onRewardedVideoAdLeftApplication")
    }

    override fun onRewardedVideoAdClosed() {
        activity.log("onRewardedVideoAdClosed")
        // Cleared on every close, whether or not a reward was granted.
        activity.earningPoints = false
        if(hasReward) {
            hasReward = false
            // points must hold an entry for every index this pick can give, including 6 and 7.
            var target = CommonUtil.getRandom(8, 0)

            // the last slot is only kept one time in ten, otherwise it falls back to the one before
            if (target == 7 && CommonUtil.getRandom(10, 0) != 5) target = 6

            activity.report("LD_rewarded")
            luckyWheel.rotateWheelTo(target)
            // The dialog is dismissed and the points are credited only after the wheel stops, not
            // when the ad closes.
            luckyWheel.setLuckyWheelReachTheTarget {
                dialog.dismiss()
                activity.onRewarded(points[target])
            }
        }
    }

    override fun onRewardedVideoAdOpened() {
        activity.log("onRewardedVideoAdOpened")
    }

    override fun onRewarded(amount: Int) {
        activity.log("onRewarded:$amount")
        hasReward = true
    }

    override fun onRewardedVideoStarted() {
        activity.log("onRewardedVideoStarted")
    }

    override fun onRewardedVideoAdLoaded() {
        activity.log("onRewardedVideoAdLoaded")
        activity.report("LD_show")
        dialog.findViewById<TextView>(R.id.btn_go_text).setText(R.string.lucky_draw)
        dialog.findViewById<View>(com.ss.a2is.eliseo.R.id.progress_earn_point).visibility = View.GONE
        button.isEnabled = true

        rewardedAd.show()

    }

    override fun onRewardedVideoCompleted() {
        activity.log("onRewardedVideoCompleted")
    }


}
