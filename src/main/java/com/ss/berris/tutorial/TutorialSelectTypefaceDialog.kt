/*
 * Tutorial choice dialogs: a heading, a list of options and an apply button, where applying may
 * first require a rewarded ad. The base class builds radio buttons from names, or check boxes when
 * multiple is set, and keeps the chosen indexes in picked. On apply, onRewarded calls store().
 * Subclasses supply the options and store them as colours, a keyboard style or the startup
 * widgets. On dismiss, show reports whether anything was applied and how many touches the dialog
 * saw.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.aris.open.console.functionality.ITextureAris.ColorType.*
import com.ss.arison.configs.*
import com.ss.arison.plugins.PluginFactory
import com.ss.berries.R
import com.ss.berris.ads.RewardedAd
import com.ss.berris.configs.keyboard.KeyboardStyleSetEvent
import com.ss.berris.impl.Methods
import com.ss.common.ads.AbsInterstitialAd
import com.ss.common.ads.RewardedAdListener
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/** btn_apply calls preview(); with setLoadAd(true) a rewarded ad comes before onRewarded() applies the choice. */
open class TutorialSelectTypefaceDialog(
    private val activity: Activity,
    private val tutorial: Boolean,
    private val ad: AbsInterstitialAd?
) : Dialog(activity, com.ss.views.R.style.MGDialog) {
    val configs = InternalConfigs(activity)
    val isPremium get() = Methods.isPro()
    private val prefs = activity.getSharedPreferences("tutorial", 0)
    /**
     * Kept in the "tutorial" preferences, where an absent set reads as empty; each assignment
     * writes the whole set with apply(), and += builds a new set rather than changing the stored
     * one.
     */
    var unlockedItems: Set<String>
        get() = prefs.getStringSet("unlocked", null) ?: setOf()
        set(value) = prefs.edit().putStringSet("unlocked", value).apply()
    private var loadAd = false
    private var applied = false
    private var clicks = 0
    protected open val heading = 0
    protected open val names = listOf<String>()
    protected open val multiple = false
    protected val picked = mutableSetOf<Int>()

    fun setLoadAd(load: Boolean) { loadAd = load }

    open fun setContentView() {
        val box = RadioGroup(context)
        box.setPadding(40, 40, 40, 40)
        box.addView(TextView(context).apply { setText(heading) })
        names.forEachIndexed { i, name ->
            box.addView((if (multiple) CheckBox(context) else RadioButton(context)).apply {
                text = name
                // isChecked is set before the listener is attached, so restoring a pre-picked
                // option does not fire the listener.
                isChecked = i in picked
                // Inside the RadioGroup, checking one radio button unchecks the previous one,
                // whose listener then removes its index, so a single-choice dialog keeps one
                // index.
                setOnCheckedChangeListener { _, on -> if (on) picked += i else picked -= i }
            })
        }
        box.addView(Button(context).apply { id = R.id.btn_apply; setText(R.string.tutorial_apply) })
        setContentView(box)
    }

    protected open fun store() {}

    open fun preview() {
        if (!loadAd) return onRewarded()
        val reward = RewardedAd(activity)
        // Only a reward applies the choice; a failed load, or a close without a reward, leaves the
        // dialog open and unchanged.
        reward.listener = object : RewardedAdListener {
            override fun onRewardedVideoAdLoaded() = reward.show()
            override fun onRewarded(amount: Int) = this@TutorialSelectTypefaceDialog.onRewarded()
            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}
            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdClosed() {}
            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}
            override fun onRewardedVideoCompleted() {}
        }
        reward.load()
    }

    /**
     * store runs first and applied is set before dismiss, so the dismiss listener in show sees the
     * choice as applied and skips clear().
     */
    open fun onRewarded() {
        store()
        applied = true
        EventBus.getDefault().post(TextSizeChangeEvent(configs.getTextSize(11)))
        dismiss()
    }

    open fun clear() {}

    fun show(skip: Boolean, cb: (applied: Boolean, Boolean, clicks: Int) -> Unit = { _, _, _ -> }) {
        // With skip, the callback reports not applied and zero touches, and the dialog is never
        // built or shown.
        if (skip) return cb(false, false, 0)
        setContentView()
        findViewById<View>(R.id.btn_apply)?.setOnClickListener { preview() }
        if (tutorial) Toast.makeText(context, R.string.tutorial_step, Toast.LENGTH_LONG).show()
        setOnDismissListener {
            if (!applied) clear()
            val done = { cb(applied, false, clicks) }
            // In tutorial mode, an interstitial that ad.show reports as shown delays the callback
            // until it closes; otherwise the callback runs at once. The second callback value is
            // always false.
            if (!tutorial || ad?.show(done) != true) done()
        }
        show()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Every finger release anywhere in the dialog counts, not only taps on options or buttons.
        if (ev.action == MotionEvent.ACTION_UP) clicks++
        return super.dispatchTouchEvent(ev)
    }
}

/** [presets]: "#c1:#c2 …", the colours of [types]. */
open class TutorialColorsDialog(
    activity: Activity, tutorial: Boolean, ad: AbsInterstitialAd?, override val heading: Int, presets: String, private vararg val types: ColorType
) : TutorialSelectTypefaceDialog(activity, tutorial, ad) {
    /**
     * Presets are split on spaces into options, and each option is split on colons into one colour
     * per entry of types, in order; a colour that Color.parseColor cannot read throws while the
     * dialog is constructed.
     */
    override val names = presets.split(' ')
    private val colors = names.map { it.split(':').map(Color::parseColor) }

    override fun store() {
        // Example: in the console dialog, picking the second option "#0D1B2A:#2979FF" sets
        // TERMINAL_BACKGROUND to #0D1B2A and TERMINAL_BAR to #2979FF. With nothing picked, nothing
        // is stored, though onRewarded still marks the dialog applied.
        val c = colors[picked.firstOrNull() ?: return]
        types.forEachIndexed { i, type ->
            configs.setTextColor(type, c[i])
            EventBus.getDefault().post(TextColorSetEvent(type, c[i]))
        }
    }
}

class TutorialSelectConsoleDialog(activity: Activity, tutorial: Boolean, ad: AbsInterstitialAd?) : TutorialColorsDialog(activity, tutorial, ad,
    R.string.tutorial_console, "#1B1B1B:#00C853 #0D1B2A:#2979FF #2A1B0D:#FFAB00", TERMINAL_BACKGROUND, TERMINAL_BAR)

class TutorialResultsViewDialog(activity: Activity, tutorial: Boolean, ad: AbsInterstitialAd?) : TutorialColorsDialog(activity, tutorial, ad,
    R.string.tutorial_results, "#FFC107:#00BCD4 #FF4081:#FFEB3B", APP, PIPE)

class TutorialSelectColorDialog(activity: Activity, tutorial: Boolean, ad: AbsInterstitialAd?) : TutorialColorsDialog(activity, tutorial, ad,
    R.string.tutorial_color, "#FFFFFF:#4CAF50 #18FFFF:#FF4081", BASE, THEME)

class TutorialSelectKeyboardDialog(activity: Activity, tutorial: Boolean, ad: AbsInterstitialAd?) :
    TutorialSelectTypefaceDialog(activity, tutorial, ad) {
    override val heading = R.string.tutorial_keyboard
    override val names = (1..4).map { "$it" }

    override fun store() {
        // The stored style is the option's index, so the option labelled "1" stores 0.
        val style = picked.firstOrNull() ?: return
        configs.keyboardStyle = style
        EventBus.getDefault().post(KeyboardStyleSetEvent(style))
    }
}

class TutorialSelectWidgetsDialog(activity: Activity, tutorial: Boolean, ad: AbsInterstitialAd?) :
    TutorialSelectTypefaceDialog(activity, tutorial, ad) {
    private val ids = PluginFactory.widgets.keys.toList()
    override val heading = R.string.tutorial_widgets
    /**
     * ids and names both iterate PluginFactory.widgets, so index i in each refers to the same
     * widget.
     */
    override val names = PluginFactory.widgets.map { (id, name) -> if (locked(id)) "$name 🔒" else name }
    override val multiple = true

    init {
        picked += ids.indices.filter { "${ids[it]}" in configs.startUpItems.split(";") }
    }

    /**
     * A widget counts as locked when PluginFactory reports it locked and "widget<id>" is not yet
     * in unlockedItems.
     */
    private fun locked(id: Int) = PluginFactory.isLocked(context, id) && "widget$id" !in unlockedItems

    private fun pickedLocked() = picked.map { ids[it] }.filter(::locked)

    override fun preview() {
        // The rewarded ad is required only while at least one picked widget is still locked.
        setLoadAd(pickedLocked().isNotEmpty())
        super.preview()
    }

    override fun store() {
        // Example: with ids [3, 7, 9], picked {0, 2} and widget 9 locked, "widget9" joins
        // unlockedItems and startUpItems becomes "3;9".
        unlockedItems += pickedLocked().map { "widget$it" }
        configs.startUpItems = picked.joinToString(";") { "${ids[it]}" }
    }
}
