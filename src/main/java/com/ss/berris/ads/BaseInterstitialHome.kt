/*
 * Runs the terminal launcher inside a plain activity and layers ads, premium and dialogs on top.
 * onCreate sets up configs, billing and the event bus and loads an interstitial unless ads are
 * disabled. It then creates and attaches an A3isTerminalHome, calls onTargetCreated, and starts
 * both the terminal and this class's start hook. Lifecycle calls reach the terminal only through
 * its AdvanceConsole interface. Ads go through displayAd, which tracks adDisplaying and reports
 * each display; showAdOnResume defers one display to the next onResume, where
 * shouldBlockAdOnResume can discard it.
 */
package com.ss.berris.ads

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import billing.BillingManager
import billing.PremiumDialog
import com.ss.aris.open.console.impl.AdvanceConsole
import com.ss.arison.configs.ThemeAppliedEvent
import com.ss.arison.configs.WallpaperSelectedEvent
import com.ss.berris.IAds
import com.ss.berris.IAdvertising
import com.ss.berris.IDialog
import com.ss.berris.IPremium
import com.ss.berris.IPreview
import com.ss.berris.analystics.Analystics
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.market.CampaignHelper
import com.ss.common.Logger
import com.ss.common.ads.AbsInterstitialAd
import com.ss.terminal.A3isTerminalHome
import configs.RemoteConfig
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/**
 * The host activity: it creates the terminal launcher as mRemoteActivity, lends it this activity as its `that`,
 * forwards the lifecycle to it, and shows interstitial ads.
 */
abstract class BaseInterstitialHome : Activity(), IPremium, IDialog, IAdvertising {
    enum class Status { SUCCEED, FAILED }

    protected val TAG: String = javaClass.simpleName
    /**
     * This class never assigns bPref, yet onCreate reads it when ads are enabled and isVIP reads
     * it. A subclass must therefore set it before either runs, or the lateinit access throws.
     */
    lateinit var bPref: BerrisPreference
    lateinit var configurations: InternalConfigs
    lateinit var billingManager: IBillManager
    val remoteConfig = RemoteConfig()
    var mRemoteActivity: Activity? = null
    /**
     * Returns this app's own package name.
     */
    val pluginPkg: String?
        get() = packageName
    var campaignHelper: CampaignHelper? = null
    var mInterstitialAd: AbsInterstitialAd? = null
    /**
     * When true, onResume drops the pending resume ad instead of showing it.
     */
    var shouldBlockAdOnResume = false
    var adDisplaying = false
    var enteringArisSecondPage = false
    private var onResumeAd: (() -> Unit)? = null
    /**
     * This is null when no terminal exists or the terminal is not an AdvanceConsole; lifecycle
     * forwarding then does nothing.
     */
    private val console: AdvanceConsole?
        get() = mRemoteActivity as? AdvanceConsole

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configurations = InternalConfigs(this)
        billingManager = BillingManager(this).also { it.init(this) {} }
        EventBus.getDefault().register(this)
        if (!Methods.isAdsDisabled()) {
            // Loading starts right away so an ad can be ready by the first displayAd;
            // InterstitialAd reloads after each close.
            mInterstitialAd = InterstitialAd(this).also { it.load() }
            campaignHelper = CampaignHelper(this, bPref, mInterstitialAd)
        }
        val terminal = A3isTerminalHome()
        // The terminal is attached to this activity before its onCreate runs. onTargetCreated runs
        // after mRemoteActivity is set, so subclasses can reach the terminal there, and start()
        // runs last.
        terminal.attach(this)
        terminal.onCreate(savedInstanceState)
        mRemoteActivity = terminal
        onTargetCreated()
        terminal.start()
        start()
    }

    override fun onResume() {
        super.onResume()
        console?.onResume()
        // The pending ad is cleared before the block check, so a blocked ad is discarded rather
        // than kept for a later resume.
        val pending = onResumeAd
        onResumeAd = null
        if (!shouldBlockAdOnResume) pending?.invoke()
    }

    override fun onPause() {
        super.onPause()
        console?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        console?.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    open fun onTargetCreated() {}

    open fun start() {}

    fun log(msg: String) = Logger.d(TAG, msg)

    fun report(event: String) = Analystics.report(this, event)

    fun isVIP(): Boolean = bPref.isPremiumVIP

    override fun newDialogInstance(): Dialog = Dialog(this, com.ss.views.R.style.MGDialog)

    override fun displayAd(type: Int) = displayAd(type) {}

    /** Shows the interstitial; cb hears SUCCEED when it closes, or FAILED at once when none shows. */
    fun displayAd(type: Int, cb: (Status) -> Unit) {
        val ad = mInterstitialAd
        // Because of short-circuiting, show is attempted only when ads are enabled and an ad
        // exists. In the close callback, adDisplaying is cleared before cb runs, so cb already
        // sees the ad as gone.
        if (Methods.isAdsDisabled() || ad == null || !ad.show {
                    adDisplaying = false
                    cb(Status.SUCCEED)
                    onAdDisplayed()
                }) {
            cb(Status.FAILED)
            return
        }
        // This is set only after show succeeded; the close callback above resets it.
        adDisplaying = true
        report("ad_$type")
    }

    fun showAdOnResume(type: Int, then: () -> Unit) {
        // Only one pending ad is held, and a second call before the next resume replaces the
        // first. The status is ignored, so then runs whether the ad closed or failed to show.
        onResumeAd = { displayAd(type) { then() } }
    }

    open fun onAdDisplayed() {
        (mRemoteActivity as? IAds)?.onAdDisplayed()
    }

    /**
     * With earnPoints, the callback gets EARN_POINTS right after goFreePremium is called, without
     * waiting for its outcome; otherwise PremiumDialog reports the result.
     */
    fun goPremium(earnPoints: Boolean, name: String, cb: (IPremium.Status) -> Unit) {
        if (earnPoints) {
            goFreePremium(name)
            cb(IPremium.Status.EARN_POINTS)
        } else PremiumDialog.show(this, name, cb)
    }

    fun showGoPremiumAfterAds() = PremiumDialog.show(this, "Ads")

    fun onThemeApplied(event: ThemeAppliedEvent) {
        (mRemoteActivity as? IPreview)?.onThemeApplied(event.method, event.preview)
    }

    fun restart() = restart(0, null, null)

    /** Starts Home anew with the action and its preview and method as extras. */
    fun restart(action: Int, preview: String?, method: String?) {
        // NEW_TASK with CLEAR_TASK removes this task's activities, so the new Home is the only one
        // left, and javaClass keeps the concrete subclass. restart() sends action 0 with a null
        // preview and method.
        startActivity(Intent(this, javaClass).putExtra("action", action).putExtra("preview", preview)
                .putExtra("method", method).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** A plain colour choice: a tap previews a colour, ok sets it as the wallpaper. */
    fun selectWallpaper() {
        // The first colour, black, is preselected, so pressing ok without a tap posts black.
        val colors = intArrayOf(Color.BLACK, -0xf2d4bb, -0xe4c2e5, -0xc2e4c3)
        var chosen = colors[0]
        val dialog = newDialogInstance()
        val row = LinearLayout(this)
        colors.forEach { color ->
            row.addView(View(this).apply {
                setBackgroundColor(color)
                setOnClickListener {
                    chosen = color
                    previewWallpaperColor(color)
                }
            }, LinearLayout.LayoutParams(0, 120, 1f))
        }
        row.addView(TextView(this).apply {
            setText(android.R.string.ok)
            setPadding(24, 24, 24, 24)
            setOnClickListener {
                dialog.dismiss()
                // The colour goes out as its decimal Int string; for example, Color.BLACK becomes
                // "-16777216".
                EventBus.getDefault().post(WallpaperSelectedEvent(chosen.toString()))
            }
        })
        dialog.setContentView(row)
        // Any dismissal, whether by ok, back or an outside tap, ends the preview; only ok posts
        // the selection.
        dialog.setOnDismissListener { finishPreviewWallpaperColor() }
        dialog.show()
    }

    open fun previewWallpaperColor(color: Int) {}

    open fun finishPreviewWallpaperColor() {}
}
