/*
 * Runs the launcher's first-use guidance on top of BaseA6isLauncher. start() waits 400 ms and then
 * takes one of three paths: a free-unlock dialog, a set-home tutorial (bridge-driven or a dialog),
 * or a plain plugin lock. A separate step tutorial is driven by next(i), which runs entry i of map
 * or finishes once i passes the last entry. Each spotlight step's onEnded calls next again with
 * the stored next step, so the steps chain until onTutorialFinished sets step to 100 and shows a
 * tutorial ad. EventBus subscribers can also start that step tutorial or a store-guide spotlight,
 * and DialogMessage objects are shown either as an overlay or through displayView.
 */
package com.ss.arison.a3is

import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.ss.aris.open.console.impl.AdvanceConsole
import com.ss.aris.open.console.impl.Overlay
import com.ss.aris.open.pipes.entity.Instruction
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.arison.R
import com.ss.berris.IAdvertising
import com.ss.berris.IDialog
import com.ss.berris.ads.AdType
import com.ss.berris.analystics.Analystics
import com.ss.berris.impl.Methods
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import configs.RemoteConfig
import indi.shinado.piping.bridge.ITutorialBridge
import indi.shinado.piping.console.base.DialogMessage
import indi.shinado.piping.utils.DisplayUtil
import org.greenrobot.eventbus.Subscribe

abstract class A3isTutorialLauncher : BaseA6isLauncher() {
    /**
     * Animation duration passed to every Spotlight built here, so all highlights open and close at
     * the same speed.
     */
    private val DURATION = 200L
    private var shouldDisplayInstantRunTutorial: Boolean = false
    /**
     * Last index handed to next(); onTutorialFinished sets it to 100, which lies beyond any map
     * index.
     */
    private var step: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once at creation and kept in memory; displayResult clears both this field and the
        // stored flag the first time it acts on it.
        shouldDisplayInstantRunTutorial = configurations.isFirstTimeWith("shouldDisplayInstantRunTutorial")
    }

    override fun onEnter(pipe: Pipe?, method: String?) {
        super.onEnter(pipe, method)

        // Reporting stops once reportTimes exceeds 5. For example, reportTimes 3 with a pipe named
        // Notes sends "first3_Notes", and a null pipe gives "first3_null" because Kotlin string
        // concatenation renders null as text.
        val reportTimes = configurations.reportTimes
        if (reportTimes <= 5) {
            Analystics.report(that, "first" + reportTimes + "_" + (pipe?.displayName))
        }
    }

    override fun onResultsDisplayed(hasResult: Boolean) {
        super.onResultsDisplayed(hasResult)
        // Results with nothing in them neither report nor start anything; the step tutorial starts
        // only when the tutorial_display_results first-use check passes.
        if (hasResult) {
            val reportTimes = configurations.reportTimes
            if (reportTimes <= 5) {
                Analystics.report(that, "first" + reportTimes + "_key")
            }
            if (configurations.isFirstTimeUsing("tutorial_display_results")) {
                startOriginalTutorial()
            }
        }
    }

    override fun start() {
        super.start()
        log("start: $hasAnotherAris")
        // Handler() binds to the calling thread's looper, so the block below runs on that thread
        // 400 ms after start().
        Handler().postDelayed({
            // Read once before branching, so both branches see the same first-use answer.
            val isFirstTimeUsing: Boolean = configurations.isFirstTimeUsing("free_unlock")
            val free = remoteConfig.getBoolean(that, "free_unlock", false)
            log("free unlock: $free, $isFirstTimeUsing, $hasAnotherAris")

            // The free-unlock path needs all three conditions. It locks the plugins and then shows
            // the dialog; any dismissal, by the button or otherwise, calls applyDefaultTheme,
            // whose default unlocks all widgets.
            if (free && hasAnotherAris && isFirstTimeUsing) {
                lockPlugins()
                val dialog = (that as IDialog).newDialogInstance()
                dialog.setContentView(R.layout.dialog_free_unlocked)
                dialog.show()
                dialog.findViewById<View>(R.id.btn_positive).setOnClickListener { dialog.dismiss() }
                dialog.setOnDismissListener { applyDefaultTheme() }
            } else {
                // noFreeUnlock is a hook that runs here only on first use when the free-unlock
                // path was not taken.
                if (isFirstTimeUsing) {
                    noFreeUnlock()
                }

                // A false result from startTutorial means no tutorial took over, so plugins are
                // locked here. On true paths the tutorial locks plugins itself, either at once or
                // from a button callback.
                if (!startTutorial()) {
                    lockPlugins()
                }
            }
        }, 400)
    }

    /**
     * Places a hint popup next to the view with alias id 10 inside theme_preview_container, after
     * clearing that container. Nothing happens when that view is absent.
     */
    private fun showConfigHintView() {
        val view = findViewByAliasId(10)
        if (view != null) {
            val themeContainer = findViewById<ViewGroup>(R.id.theme_preview_container)
            themeContainer.removeAllViews()

            val dialog = LayoutInflater.from(that).inflate(R.layout.layout_popup_tutorial_in_config, themeContainer, false)
            dialog.findViewById<View>(R.id.btn_ok).setOnClickListener { themeContainer.removeAllViews() }

            val dialog_bar = dialog.findViewById<View>(R.id.dialog_bar)
            val lp = dialog_bar.layoutParams as ViewGroup.MarginLayoutParams
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // Example: a view at screen (120, 900) with a density of 2 gives 10dp = 20 px and 80dp
            // = 160 px, so leftMargin is 140 and topMargin is 740, putting the bar above the view.
            lp.leftMargin = (location[0] + DisplayUtil.dip2px(that, 10f)).toInt()
            lp.topMargin = (location[1] - DisplayUtil.dip2px(that, 80f)).toInt()
            dialog_bar.layoutParams = lp

            themeContainer.addView(dialog)
            // Tapping the popup outside btn_ok also clears it and starts the step tutorial; btn_ok
            // only clears it.
            dialog.setOnClickListener {
                themeContainer.removeAllViews()
                startOriginalTutorial()
            }
        }
    }

    /**
     * Returns true when a tutorial path was taken and false when every check declined or the
     * default-home dialog failed. Checking "tutorial_set_home" as a first-time use comes after the
     * remote check, so a disabled remote flag returns before that check runs.
     */
    open fun startTutorial(): Boolean {
        log("start tutorial")

        if (!remoteConfig.getBoolean(that, "set_home_tutorial", true)) {
            log("start tutorial return false1")
            return false
        }

        if (!configurations.isFirstTimeUsing("tutorial_set_home")) {
            log("start tutorial return false2")
            return false
        }

        // Bridge path: a false result from the bridge callback falls back to the config hint
        // popup, which can in turn lead into the step tutorial.
        if (remoteConfig.getBoolean(that, RemoteConfig.TUTORIAL_V2, false) && that is ITutorialBridge) {
            lockPlugins()
            (that as ITutorialBridge).startTutorial {
                if (!it) {
                    showConfigHintView()
                }
            }
            log("start tutorial return true1")
            return true
        } else {
            // An existing default home ends here with false, so start() locks the plugins.
            if (isDefaultHomeSet) {
                logTutorial("setH2_2", "already_home")
                log("start tutorial return false4")
                return false
            }

            if (!remoteConfig.getBoolean(that, RemoteConfig.TUTORIAL_DEFAULT_HOME, false)) {
                log("start tutorial return false3")
                return false
            }

            logTutorial("setH2_2", "show")
            val dialog = (that as IDialog).newDialogInstance()
            dialog.setContentView(LayoutInflater.from(that)
                    .inflate(R.layout.dialog_set_default_home, null))
            // Non-cancelable, so only the two buttons close it, and each of them leads to
            // lockPlugins.
            dialog.setCancelable(false)
            // Exceptions from show() or the button lookups return false, so the caller locks the
            // plugins.
            try {
                dialog.show()

                val view_negative = dialog.findViewById<View>(R.id.btn_negative)
                if (view_negative != null) {
                    view_negative.setOnClickListener {
                        dialog.dismiss()
                        lockPlugins()
                    }
                }

                val view_positive = dialog.findViewById<View>(R.id.btn_positive)
                if (view_positive != null) {
                    view_positive.setOnClickListener {
                        // lockPlugins is passed as the completion callback of goSetDefaultHomeApp,
                        // so the lock follows the set-home flow rather than the dismissal.
                        goSetDefaultHomeApp("2") { lockPlugins() }
                        dialog.dismiss()
                    }
                }
            } catch (e: Exception) {
                return false
            }

        }
        log("start tutorial return true2")
        return true
    }

    open fun applyDefaultTheme() {
        unlockAllWidgets()
    }

    @Subscribe
    fun startOriginalTutorial(event: StartOriginalTutorialEvent) {
        startOriginalTutorial()
    }

    fun startOriginalTutorial() {
        // Skipped when another Aris is present or in a test build; otherwise it resumes at the
        // step index stored in configurations rather than at 0.
        if (!hasAnotherAris && !Methods.isTestVersion()) {
            next(configurations.tutorialStep())
        }
    }

    private fun displayInstantRunTutorial() {
        val parentView = findViewById<View>(android.R.id.content)
        val resultsView = parentView.findViewWithTag<ViewGroup>("selections")
        if (resultsView != null && resultsView.getChildAt(0) != null) {
            val target = resultsView.getChildAt(0)
            logTutorial("instantRun", "show")

            // The highlight circle's diameter equals the target's width, so a 96 px wide row gets
            // a 96 px circle.
            val targetCircleDiameter = target.width.toFloat()
            val builder_settings = SimpleTarget.Builder(that)
                    .setPoint(target)
                    .setShape(Circle(targetCircleDiameter))
                    .setTitle(getString(R.string.tutorial_instant_run_title))
                    .setDescription(getString(R.string.tutorial_instant_run_content))
                    .build()

            Spotlight.with(that)
                    .setOverlayColor(R.color.background)
                    .setDuration(DURATION)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setTargets(builder_settings)
                    .setClosedOnTouchedOutside(true)
                    .start()
        }
    }

    /**
     * With two map entries, next(0) shows the result spotlight, next(1) shows the keyboard
     * spotlight, and next(2) or higher finishes. A negative index throws, because map is indexed
     * directly.
     */
    fun next(i: Int) {
        this.step = i
        if (i < map.size) {
            map[i].invoke()
        } else {
            onTutorialFinished()
        }
    }

    private fun onTutorialFinished() {
        log("tutorial finished")
        logTutorial("finished", "")
        this.step = 100
        (that as IAdvertising).displayAd(AdType.TUTORIAL)
    }

    override fun displayResult(results: Collection<Pipe>?, input: Instruction?, selection: Int) {
        super.displayResult(results, input, selection)

        // Only the first result is checked. The instant-run spotlight appears just when its id is
        // 5, and the flag is cleared before display so it never repeats.
        if (shouldDisplayInstantRunTutorial && results != null && !results.isEmpty()) {
            val pipe = results.toTypedArray()[0]
            if (pipe.id == 5) {
                configurations.clearFirstTimeWith("shouldDisplayInstantRunTutorial")
                shouldDisplayInstantRunTutorial = false
                displayInstantRunTutorial()
            }
        }
    }

    /**
     * Returns the first child of the view tagged "selections", the container itself when it has no
     * children, or null when no tagged view exists.
     */
    open fun getResultTargetView(): View? {
        val parentView = findViewById<View>(android.R.id.content)
        val resultsView = parentView.findViewWithTag<ViewGroup>("selections")
        return if (resultsView != null && resultsView.getChildAt(0) != null) {
            resultsView.getChildAt(0)
        } else resultsView
    }

    private fun startTutorialOnResult() {
        logTutorial("basic", "show_result")
        val target = getResultTargetView()

        // A null target skips the spotlight, so onEnded never fires and the step chain stops at
        // this step.
        if (target != null) {
            val targetCircleDiameter = target.width.toFloat()
            val builder_settings = SimpleTarget.Builder(that)
                    .setPoint(target)
                    .setShape(Circle(targetCircleDiameter))
                    .setTitle(getString(R.string.tutorial_result_title))
                    .setDescription(getString(R.string.tutorial_result_content))
                    .build()

            Spotlight.with(that)
                    .setOverlayColor(R.color.background)
                    .setDuration(DURATION)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setTargets(builder_settings)
                    .setClosedOnTouchedOutside(true)
                    .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                        override fun onStarted() {}

                        override fun onEnded() {
                            // Closing this spotlight moves to whatever step configurations reports
                            // next, which chains into next().
                            next(configurations.nextTutorialStep())
                        }
                    })
                    .start()
        }
    }

    private fun startTutorialOnKeyboard() {
        logTutorial("basic", "show_keyboard")

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        // 24dp in pixels serves both as the inset from the bottom-right corner and as the circle
        // diameter. For example, on a 1080x1920 screen at density 3 this is 72 px, giving the
        // point (1008, 1848).
        val inp = DisplayUtil.dip2px(that, 24f)
        val targetCircleDiameter = inp

        val builder_settings_reset = SimpleTarget.Builder(this)
                .setPoint(width - inp, height - inp)
                .setShape(Circle(targetCircleDiameter))
                .setTitle(getString(R.string.tutorial_keyboard_go_title))
                .setDescription(getString(R.string.tutorial_keyboard_go_content))
                .build()

        // The system-keyboard variant has a zero-size circle, so nothing is highlighted and only
        // the text shows near (width/2, height/2.5), for example (540, 768) on 1080x1920.
        val builder_settings_reset_system = SimpleTarget.Builder(this)
                .setPoint(width / 2f, height / 2.5f)
                .setShape(Circle(0F))
                .setTitle(getString(R.string.tutorial_keyboard_go_title))
                .setDescription(getString(R.string.tutorial_keyboard_go_content_system))
                .build()

        Spotlight.with(that)
                .setOverlayColor(R.color.background)
                .setDuration(DURATION)
                .setAnimation(DecelerateInterpolator(2f))
                .setTargets(if (defaultInputMethod == 0) builder_settings_reset else builder_settings_reset_system)
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                    override fun onStarted() {}

                    override fun onEnded() {
                        next(configurations.nextTutorialStep())
                    }
                })
                .start()
    }

    private fun display(msg: DialogMessage) {
        // Routes by displayAsOverlay(); when it returns false and displayView is null, the message
        // is dropped.
        if (displayAsOverlay()) {
            displayOverlay(msg)
        } else {
            if (displayView != null) {
                displayView.display(msg)
            }
        }
    }

    private fun displayOverlay(msg: DialogMessage) {
        val dialogContentView = LayoutInflater.from(that).inflate(R.layout.layout_dialog_window, null)

        val dialog_image_place_holder = dialogContentView.findViewById<ViewGroup>(R.id.dialog_image_place_holder)
        dialog_image_place_holder.removeAllViews()
        // An image of 0 means no image resource: the snip's layout is used when a snip exists,
        // otherwise the placeholder stays empty.
        if (msg.image == 0) {
            if (msg.snip != null) {
                val snip_view = LayoutInflater.from(that).inflate(msg.snip!!.layout, dialog_image_place_holder, false)
                msg.snip!!.setup(snip_view)
                dialog_image_place_holder.addView(snip_view)
            }
        } else {
            val image = LayoutInflater.from(that).inflate(R.layout.simple_dialog_image, dialog_image_place_holder, false) as ImageView
            image.setImageResource(msg.image)
            dialog_image_place_holder.addView(image)
        }
        dialogContentView.findViewById<TextView>(R.id.dialog_title).text = msg.title
        dialogContentView.findViewById<TextView>(R.id.dialog_message).text = msg.content

        displayOverlay(dialogContentView, msg)
    }

    private fun displayOverlay(contentView: View, msg: DialogMessage) {
        // Overlay is 300 wide with wrap-content height; its dismiss callback does nothing, so
        // closing is handled by the buttons below.
        val overlay = displayOverlay(contentView, null, 300, ViewGroup.LayoutParams.WRAP_CONTENT, object : AdvanceConsole.ViewEventCallback {
            override fun onDismiss() {
            }
        })
        // A title bar is added only when hint_icon is nonzero.
        if (msg.hint_icon != 0) {
            overlay.addTitleBar(msg.hint_icon, msg.hint_message)
        }

        val negativeButton = contentView.findViewById<TextView>(R.id.btn_negative)
        if (msg.btnNegative != null) {
            negativeButton.visibility = View.VISIBLE
            negativeButton.text = msg.btnNegative
            // The overlay is dismissed before the message's listener runs, and a missing listener
            // just closes it.
            negativeButton.setOnClickListener {
                overlay.dismiss { }
                msg.negativeBtnClickListener?.onClick(it)
            }
        } else {
            negativeButton.visibility = View.GONE
        }

        val positiveButton = contentView.findViewById<TextView>(R.id.btn_positive)
        // Each button is hidden unless its text is set, so a message with neither button leaves no
        // way to close the overlay from these views.
        if (msg.btnPositive != null) {
            positiveButton.visibility = View.VISIBLE
            positiveButton.text = msg.btnPositive
            positiveButton.setOnClickListener {
                overlay.dismiss { }
                msg.positiveBtnClickListener?.onClick(it)
            }
        } else {
            positiveButton.visibility = View.GONE
        }
    }

    /**
     * Defaults to overlay display; subclasses can return false to use displayView instead.
     */
    open fun displayAsOverlay(): Boolean {
        return true
    }

    @Subscribe
    fun onStartStoreGuideEvent(event: StartStoreGuideEvent) {
        Analystics.report(that, "plugin", "store_guide")
        // Highlights the view with alias id 19 after reporting the event; the report is sent even
        // when that view is absent and no spotlight appears.
        val target = findViewByAliasId(19)
        if (target != null) {
            val targetCircleDiameter = target.width.toFloat()
            val builder_settings = SimpleTarget.Builder(that)
                    .setPoint(target)
                    .setShape(Circle(targetCircleDiameter))
                    .setTitle(getString(R.string.tutorial_go_store))
                    .setDescription(getString(R.string.tutorial_go_store_content))
                    .build()
            Spotlight.with(that)
                    .setOverlayColor(R.color.background)
                    .setDuration(DURATION)
                    .setAnimation(DecelerateInterpolator(2f))
                    .setTargets(builder_settings)
                    .setClosedOnTouchedOutside(true)
                    .start()
        }
    }

    /**
     * Empty hook, called from start() on first use when the free-unlock dialog is not shown.
     */
    open fun noFreeUnlock() {

    }

    // Tutorial steps, indexed by the step number passed to next()
    private val map = arrayOf<() -> Unit>(
            { startTutorialOnResult() },
            { startTutorialOnKeyboard() })
}
