/*
 * Adapts one FullScreenAd to the two common ad base classes. InterstitialAd sets its listener only
 * at show time and reloads the ad once it closes, so the next show has an ad ready. RewardedAd
 * sets its listener once and translates each FullScreenAd callback into the rewarded-video
 * callbacks of the base class listener.
 */
package com.ss.berris.ads

import adnetwork.FullScreenAd
import android.app.Activity
import com.ss.common.ads.AbsInterstitialAd
import com.ss.common.ads.AbsRewardedAd

class InterstitialAd(activity: Activity) : AbsInterstitialAd() {
    private val ad = FullScreenAd(activity)

    override fun load() = ad.load()

    override fun isLoaded() = ad.isLoaded

    /**
     * Returns false without showing when nothing is loaded, so callers can treat that as a failed
     * display.
     */
    override fun show(onClosed: () -> Unit): Boolean {
        if (!ad.isLoaded) return false
        ad.listener = object : FullScreenAd.Listener {
            override fun onClosed() {
                ad.load()
                onClosed()
            }
        }
        ad.show()
        return true
    }
}

class RewardedAd(activity: Activity, private val amount: Int = 1) : AbsRewardedAd() {
    private val ad = FullScreenAd(activity)

    init {
        ad.listener = object : FullScreenAd.Listener {
            override fun onLoaded() {
                listener?.onRewardedVideoAdLoaded()
            }

            override fun onFailed(code: Int) {
                listener?.onRewardedVideoAdFailedToLoad(code)
            }

            // A single open callback is reported as both opened and started.
            override fun onOpened() {
                listener?.onRewardedVideoAdOpened()
                listener?.onRewardedVideoStarted()
            }

            override fun onCompleted() {
                listener?.onRewardedVideoCompleted()
                // Every completion grants the fixed amount given at construction, which is 1 by
                // default.
                listener?.onRewarded(amount)
            }

            override fun onClosed() {
                listener?.onRewardedVideoAdClosed()
            }
        }
    }

    override fun load() = ad.load()

    override fun show() = ad.show()
}
