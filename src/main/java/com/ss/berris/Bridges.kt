/*
 * Declares the interfaces through which the host activity and the terminal it hosts call each
 * other, plus an event describing an interstitial request. The only structure here is the type
 * hierarchy: each keyboard interface version adds one setter to the one before it.
 */
package com.ss.berris

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * BaseInterstitialHome forwards onAdDisplayed to the hosted terminal only when the terminal
 * implements this interface.
 */
interface IAds {
    fun getBannerPlaceHolder(): ViewGroup?
    fun start(url: String)
    fun onAdDisplayed()
}

interface IAdvertising {
    fun displayAd(type: Int)
}

interface IContact {
    fun loadContactPipe()
    fun disableContactPipe()
}

interface IDialog {
    fun newDialogInstance(): Dialog
}

interface IKeyboard {
    fun setKeyboardBackground(color: Int)
    fun setKeyboardTextColor(color: Int)
    fun setKeyboardStyle(style: Int)
    fun setKeyboardSoundEffectEnabled(enabled: Boolean)
    fun setKeyboardHeight(height: Int)
    fun setKeyboardVibrate(vibrate: Boolean)
    fun displaySymbols(display: Boolean)
}

interface IKeyboardV24 : IKeyboard {
    fun setKeyboardButtonColor(color: Int)
}

/**
 * An implementer of IKeyboardV26 must provide every IKeyboard and IKeyboardV24 member as well.
 */
interface IKeyboardV26 : IKeyboardV24 {
    fun setInputMethod(method: Int)
}

interface IMultipleBridge {
    fun switchToTerminal()
}

interface IPremium {
    fun goFreePremium(from: String)

    /**
     * These are the values BaseInterstitialHome.goPremium passes to its callback; EARN_POINTS is
     * reported right after goFreePremium is called.
     */
    enum class Status { NONE, PURCHASE_FAILED, PURCHASED_SINGLE, PURCHASED_VIP, LOGGED_IN, EARN_POINTS }
}

/**
 * BaseInterstitialHome.onThemeApplied calls this with the event's method and preview, but only
 * when the hosted terminal implements it.
 */
interface IPreview {
    fun onThemeApplied(method: String, preview: String)
}

interface ITexture {
    fun setTextColor(color: Int)
}

interface ITextureSize {
    fun setTextSize(size: Int)
}

interface IWallpaper {
    val wallpaperView: ImageView
    val defaultWallpaper: String
}

interface LongClickable {
    val longClickableView: View?
}

class StartInterstitialEvent(val from: String, val adType: Int, val goPremium: Boolean)
