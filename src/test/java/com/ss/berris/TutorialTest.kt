/*
 * Robolectric tests that launch Home and drive its tutorial and first-run flow. Each test sets
 * flags, launches Home, then works through dialogs and Spotlight overlays with clicks, raw touches
 * and typed input. It checks InternalConfigs values, started intents, analytics log messages and
 * toasts. The helpers share two pieces of state: h, which is set only by home(), and dlg, which
 * always re-reads the dialog shown last. Most actions are followed by idle so that posted work has
 * run before the asserts.
 */
package com.ss.berris

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.ss.arison.a3is.StartOriginalTutorialEvent
import com.ss.arison.a3is.StartStoreGuideEvent
import com.ss.berries.R
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.tutorial.*
import com.takusemba.spotlight.Spotlight
import configs.RemoteConfig.Companion.TUTORIAL_DEFAULT_HOME
import configs.RemoteConfig.Companion.TUTORIAL_V2
import indi.shinado.piping.bridge.IConfigBridge as C
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    /**
     * A getter, so each use builds a new InternalConfigs and reads the values stored at that
     * moment.
     */
    private val cfg get() = InternalConfigs(app)
    /**
     * commit() clears the "configs" preferences synchronously, so settings from an earlier step
     * cannot reach the next home() in the same test.
     */
    private fun wipe() = app.getSharedPreferences("configs", 0).edit().clear().commit()
    private val dlg: Dialog get() = ShadowDialog.getLatestDialog()
    private lateinit var h: Home

    /**
     * Each name goes to remote with true before launch, so every flag is in place before Home
     * starts.
     */
    private fun home(vararg f: String) {
        f.forEach { remote(it, true) }
        h = launch().get()
        idle(500)
    }

    private fun close(d: Dialog) = d.dismiss().also { idle() }

    private fun tap(id: Int) = dlg.findViewById<View>(id).performClick().also { idle() }

    /**
     * Registers an activity "$p.A" labelled "Foo" that answers intent i. spotlight() later types
     * "Foo" to match this app.
     */
    private fun add(i: Intent, p: String) = shadowOf(app.packageManager).addResolveInfoForIntent(i,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = p; name = "$p.A"; nonLocalizedLabel = "Foo" } })

    private fun intent(c: String) = Intent(Intent.ACTION_MAIN).addCategory(c)

    /**
     * Returns the last child of the content view, or null when that child is not a Spotlight,
     * meaning no overlay is up.
     */
    private fun spot() = h.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as? Spotlight }

    /**
     * Action 0 is ACTION_DOWN at (1e5, 1e5), far outside any target circle. The overlay therefore
     * moves to its next target or closes.
     */
    private fun out() = spot()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1e5f, 1e5f, 0)).also { idle() }

    private fun type(s: String) = h.findViewById<EditText>(R.id.inputDisplay).setText(s)

    private fun spots(s: Int) = assertTrue(spot()!!.text.contains(h.getString(s)))

    private val log get() = ShadowLog.getLogsForTag("Analystics").map { it.msg }

    private fun post(e: Any) = EventBus.getDefault().post(e)

    @Test
    fun firstStart() {
        home(TUTORIAL_V2)
        tap(R.id.btn_no)
        assertTrue((h.findViewById<View>(R.id.dialog_bar).layoutParams as ViewGroup.MarginLayoutParams).topMargin >= 0)
        wipe()
        remote(TUTORIAL_V2, false)
        add(intent(Intent.CATEGORY_HOME), "o.home")
        home(TUTORIAL_DEFAULT_HOME)
        assertFalse(cfg.isPluginsLocked)
        tap(R.id.btn_positive)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(h).nextStartedActivity.action)
        assertTrue(cfg.isPluginsLocked)
        wipe()
        add(Intent("com.ss.aris.start"), "o.aris")
        home("free_unlock")
        tap(R.id.btn_positive)
        assertTrue(BerrisPreference(app).isUnlockWidget4Free && cfg.isPluginsLocked)
    }

    @Test
    fun tutorial() {
        home(TUTORIAL_V2)
        tap(R.id.btn_yes)
        listOf(TutorialSelectWidgetsDialog::class, TutorialSelectConsoleDialog::class, TutorialTextAppearanceDialog::class,
            TutorialResultsViewDialog::class).forEachIndexed { i, k ->
            val d = dlg
            assertTrue(k.isInstance(d) && d.isShowing)
            // Action 1 is ACTION_UP at (0, 0), sent to the dialog before it is handled.
            d.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, 0f, 0f, 0))
            // Index 2 is TutorialTextAppearanceDialog, which is applied through btn_apply. The
            // other three dialogs are dismissed.
            if (i == 2) tap(R.id.btn_apply).also { idle(3000) } else close(d)
            idle(3000)
        }
        assertEquals(4, h.click)
        post(RestartEvent(RestartEvent.TUTORIAL))
        // Relaunches with the intent Home started after the RestartEvent. The tutorial then
        // resumes at the text appearance dialog.
        launch(shadowOf(h).nextStartedActivity)
        assertTrue(dlg is TutorialTextAppearanceDialog)
    }

    @Test
    fun spotlight() {
        home()
        type("memory")
        spots(R.string.tutorial_result_title)
        out()
        spots(R.string.tutorial_keyboard_go_content)
        out()
        assertNull(spot())
        assertTrue(h.adDisplaying)
        assertTrue("first1_key" in log)
        add(intent(Intent.CATEGORY_LAUNCHER), "o.app")
        type("Foo")
        spots(R.string.tutorial_instant_run_title)
        out()
        type("Fo")
        assertNull(spot())
        repeat(3) { type("memory") }
        assertTrue("first5_key" in log && "first6_key" !in log)
    }

    @Test
    fun guides() {
        cfg.nextTutorialStep()
        home()
        // With inputMethod 1, the original tutorial shows tutorial_keyboard_go_content_system
        // rather than the tutorial_keyboard_go_content text seen in spotlight().
        cfg.inputMethod = 1
        post(StartStoreGuideEvent())
        spots(R.string.tutorial_go_store)
        out()
        post(StartOriginalTutorialEvent())
        spots(R.string.tutorial_keyboard_go_content_system)
    }

    /**
     * Opens the text config and returns that dialog. The wheel lists sizes 5..16 and starts at the
     * stored size minus 5, so the default 11 gives position 6. It then picks position to - 5, so
     * wheel(9) picks 4.
     */
    private fun wheel(to: Int) = h.config(C.TEXT).let {
        (dlg as TutorialTextAppearanceDialog).apply {
            val w = findViewById<WheelPicker>(R.id.wheelPicker)
            assertEquals((5..16).toList(), w.data)
            assertEquals(cfg.getTextSize(11) - 5, w.value)
            shadowOf(w).onValueChangeListener.onValueChange(w, 0, to - 5)
            assertEquals(View.VISIBLE, findViewById<View>(R.id.btn_earn_points).visibility)
        }
    }

    @Test
    fun textSize() {
        home()
        val t = h.terminal.inputDisplay
        val s = t.textSize
        val d = wheel(9)
        tap(R.id.btn_apply)
        close(dlg)
        idle(3000)
        close(d)
        assertEquals(s, t.textSize)
        // Closing without finishing the apply leaves both the displayed size and the stored value
        // 0 unchanged.
        assertEquals(0, cfg.getTextSize(0))
        cfg.setTextSize(12)
        val e = wheel(7)
        tap(R.id.btn_apply)
        idle(1000)
        // Once a size is stored (12), applying 7 shows the watch-ad label. After the further idle,
        // 7 is stored and used as 7f.
        assertEquals(h.getString(R.string.watch_ad_to_apply), e.findViewById<TextView>(R.id.button_ctv).text)
        idle(2000)
        assertEquals(7, cfg.getTextSize(0))
        assertEquals(7f, t.textSize)
    }

    @Test
    fun configs() {
        home()
        mapOf(C.WIDGET to TutorialSelectWidgetsDialog::class, C.CONSOLE to TutorialSelectConsoleDialog::class,
            C.RESULT to TutorialResultsViewDialog::class, C.COLOR to TutorialSelectColorDialog::class,
            C.KEYBOARD to TutorialSelectKeyboardDialog::class).forEach { (i, k) ->
            h.config(i)
            assertTrue(k.isInstance(dlg) && dlg.isShowing)
            if (i == C.KEYBOARD) (dlg.findViewById<View>(R.id.btn_apply).parent as ViewGroup).getChildAt(2).performClick()
                .also { tap(R.id.btn_apply) } else close(dlg)
            assertFalse(h.adDisplaying || dlg.isShowing)
        }
        assertEquals(1, cfg.keyboardStyle)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
