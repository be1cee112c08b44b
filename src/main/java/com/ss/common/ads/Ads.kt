package com.ss.common.ads

abstract class AbsInterstitialAd {
    abstract fun load()

    abstract fun isLoaded(): Boolean

    /** Shows the ad when one is loaded and calls onClosed when it closes; false when none is loaded. */
    abstract fun show(onClosed: () -> Unit): Boolean
}

abstract class AbsRewardedAd {
    /**
     * The callers shown here set the listener before calling load().
     */
    var listener: RewardedAdListener? = null

    abstract fun load()

    abstract fun show()
}

/**
 * Has no default methods, so implementers must supply all eight callbacks.
 */
interface RewardedAdListener {
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdOpened()
    fun onRewarded(amount: Int)
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoCompleted()
}
