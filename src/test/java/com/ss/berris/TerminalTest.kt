/*
 * Robolectric tests of the terminal that Home hosts. They cover themes, colours, fonts and
 * keyboard settings reaching its views, typed text and a key launching apps, startup items and
 * scripts adding widgets to the output, and urls opening in WebviewActivity. Settings go through
 * InternalConfigs and the remote-config preferences. Several tests launch Home twice so the second
 * start reads what the first one stored. Keyboard keys are addressed by row and by index within
 * that row.
 */
package com.ss.berris

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ss.aris.KeyboardTheme
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.aris.open.console.impl.TerminalKeyboard
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.arison.StartPipeEvent
import com.ss.berries.R
import com.ss.berris.home.Home
import com.ss.berris.news.WebviewActivity
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TerminalTest {
    /**
     * Because this is a getter, each use builds an InternalConfigs over the application context.
     */
    private val configs get() = InternalConfigs(app)
    private fun Home.row(i: Int) = findViewById<ViewGroup>(R.id.keyboard).getChildAt(i) as ViewGroup
    private fun Home.key(row: Int, i: Int) = row(row).getChildAt(i) as TextView
    /**
     * Every child is cast to TextView, so a non-text child makes the test fail.
     */
    private fun Home.texts(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
    private val dp get() = app.resources.displayMetrics.density

    @Test
    fun firstStartAppliesTheDefaultThemeAndThemeJsonAndDrawsTheDivider() {
        // The remote default theme sets the terminal bar to -65536, which is the ARGB int of
        // Color.RED, and the test checks it on the dock.
        remote("default_theme", "{\"colorTerminalBar\":-65536}")
        val home = launch().get()
        assertEquals(Color.RED, (home.findViewById<View>(R.id.dock).background as ColorDrawable).color)
        assertSame(home.terminal.getTypeface(), home.terminal.inputDisplay.typeface)
        assertEquals(-0xeeeeef, (home.findViewById<View>(R.id.terminal).background as ColorDrawable).color)
        idle(1000)
        // The product of the two alphas is 1 only when both dividers are fully opaque after 1000
        // ms of looper time.
        assertEquals(1f, home.findViewById<View>(R.id.result_div_tv1).alpha * home.findViewById<View>(R.id.result_div_tv2).alpha)
    }

    @Test
    fun typedTextListsPipesAndEnterLaunchesTheAppAfterTheSlot() {
        // Registers a launcher app labelled Notes so that typing "note" lists it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            nonLocalizedLabel = "Notes"
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.notes"
                name = "com.example.notes.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
            }
        })
        val home = launch().get()
        configs.isPluginsLocked = false
        home.terminal.inputDisplay.setText("note")
        assertEquals("Notes", (home.window.decorView.findViewWithTag<ViewGroup>("selections").getChildAt(0) as TextView).text.toString())
        // Row 4, key 1 acts as Enter here. No activity starts at once. After 1000 ms the Notes
        // activity starts and a slot preview fills the theme preview container.
        home.key(4, 1).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
        idle(1000)
        assertEquals("com.example.notes.Main", shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(1, home.findViewById<ViewGroup>(R.id.theme_preview_container).childCount)
    }

    @Test
    fun startupItemsOpenOneAfterAnotherAndScriptsRunWidgets() {
        // The first launch plus 500 ms lets the first-start defaults, which include startup items,
        // be stored before the test writes its own list.
        launch()
        idle(500)
        configs.startUpItems = "55;56;54"
        val home = launch().get()
        // A widget line is any output text that contains a colon, and the part before the colon is
        // the widget name.
        fun widgets() = home.texts(R.id.output).filter { it.contains(":") }.map { it.substringBefore(":") }
        // Items open one at a time: one widget after 600 ms, two after a further 1200 ms. The
        // locked item shows a toast instead of a widget.
        idle(600)
        assertEquals(listOf("battery"), widgets())
        idle(1200)
        assertEquals(listOf("battery", "memory"), widgets())
        assertEquals(app.getString(R.string.config_widget_locked), ShadowToast.getTextOfLatestToast())
        // While plugins are locked, showing slot 56 leaves the preview container empty.
        home.terminal.showSlot(56)
        assertEquals(0, home.findViewById<ViewGroup>(R.id.theme_preview_container).childCount)
        configs.isPluginsLocked = false
        // Once plugins are unlocked, a script posted on the bus and a script executed directly
        // each append a widget, in that order.
        EventBus.getDefault().post(StartPipeEvent(ScriptConvertor.getScript(57, "")))
        home.terminal.execute(ScriptConvertor.getScript(56, ""))
        assertEquals(listOf("battery", "memory", "storage", "clock"), widgets())
    }

    @Test
    fun countersAreWrittenBackOnPause() {
        // Seven coins are stored before launch. Adding 0 and pausing is expected to write the
        // count back unchanged.
        app.getSharedPreferences("configs", 0).edit().putInt("points_coins", 7).commit()
        val home = launch()
        configs.updateUserPoints("coins", 0)
        home.pause()
        assertEquals(7, configs.getUserPoints("coins"))
    }

    @Test
    fun coloursComeFromThemeAndResourcesAndReachTheViews() {
        val home = launch().get()
        val t = home.terminal
        // The defaults come from three sources: the built-in SingleTheme, a colour resource, and
        // fixed white for BASE.
        assertEquals(SingleTheme().colorApp, t.getDefaultTextColor(ColorType.APP))
        assertEquals(app.getColor(R.color.terminal_bar_color), t.getDefaultTextColor(ColorType.TERMINAL_BAR))
        assertEquals(Color.WHITE, t.getDefaultTextColor(ColorType.BASE))
        t.setupThemeColor(Color.MAGENTA)
        assertEquals(Color.MAGENTA, home.findViewById<TextView>(R.id.result_div_tv2).currentTextColor)
        t.setTextColor(ColorType.TERMINAL_BACKGROUND, Color.DKGRAY)
        assertEquals(Color.DKGRAY, (home.findViewById<View>(R.id.terminal).background as ColorDrawable).color)
        // Typing "mem" fills the selections list so the PIPE colour and text size can be checked
        // on its first entry. 18 sp is expected as 18 times scaledDensity pixels.
        t.inputDisplay.setText("mem")
        t.setTextColor(ColorType.PIPE, Color.CYAN)
        t.setTextSize(18)
        (home.window.decorView.findViewWithTag<ViewGroup>("selections").getChildAt(0) as TextView).apply {
            assertEquals(Color.CYAN, currentTextColor)
            assertEquals(18 * app.resources.displayMetrics.scaledDensity, textSize, 0.01f)
        }
    }

    @Test
    fun fontChangeReachesInputIndicatorKeyboardDisplayAndDock() {
        val home = launch().get()
        val t = home.terminal
        t.onTerminalFontChange(Typeface.MONOSPACE)
        // The list mixes views with the terminal's own Typeface, so views are checked through
        // their typeface and the Typeface is compared as it is.
        listOf(t.inputDisplay, t.indicatorTv, t.displayView, home.key(1, 0), t.findViewByAliasId(10) as TextView, t.getTypeface())
                .forEach { assertSame(Typeface.MONOSPACE, if (it is TextView) it.typeface else it) }
    }

    @Test
    fun defaultThemeStoresTheBuiltInValuesUnlessAThemeIsUnlocked() {
        val home = launch().get()
        // 500 ms lets the first-start default theme store its values.
        idle(500)
        assertEquals(SingleTheme().colorApp, configs.getTextColor(ColorType.APP, 0))
        assertEquals(KeyboardTheme().keyboardButtonColor, configs.getKeyboardButtonColor(0))
        assertEquals("54", configs.startUpItems)
        assertEquals("default", app.getSharedPreferences("configs", 0).getString("iconPack", null))
        // The unlocked theme overrides the built-in values when applyDefaultTheme runs again.
        // -16711681 is the ARGB int of Color.CYAN.
        configs.unlockedTheme = "{\"colorApp\":-16711681,\"items\":\"55\"}"
        home.terminal.applyDefaultTheme()
        assertEquals(Color.CYAN, configs.getTextColor(ColorType.APP, 0))
        assertEquals("55", configs.startUpItems)
    }

    @Test
    fun storedKeyboardSettingsShapeTheKeyboardAndInputMethodPicksTheInput() {
        // The first launch stores defaults, which the settings below overwrite before the second
        // launch reads them.
        launch()
        idle(500)
        configs.apply {
            keyboardStyle = 3
            keyboardLayout = 20
            displaySymbols = false
            setKeyboardSound(false)
            setKeyboardVibrate(true)
            setInputMethod(1)
        }
        val home = launch().get()
        val keyboard = home.findViewById<TerminalKeyboard>(R.id.keyboard)
        // Style 3 is expected to give 24 dp corners and layout 20 a 60 dp row, both compared in
        // pixels. Row 0 is hidden because displaySymbols is false.
        assertEquals(24 * dp, (home.key(1, 0).background as GradientDrawable).cornerRadius, 0.01f)
        assertEquals((60 * dp).toInt(), home.row(1).layoutParams.height)
        assertEquals(View.GONE, home.row(0).visibility)
        assertTrue(!keyboard.sound && keyboard.vibrate)
        // Input method 1 hides the custom keyboard and lets the soft keyboard appear on focus.
        assertEquals(View.GONE, keyboard.visibility)
        assertTrue(home.terminal.inputDisplay.showSoftInputOnFocus)
    }

    @Test
    fun urlOpensInTheWebviewAndTheBannerPlaceholderIsFound() {
        val home = launch().get()
        // Starting a url opens WebviewActivity with that url in the url extra.
        home.terminal.start("https://example.com")
        shadowOf(home).nextStartedActivity.apply {
            assertEquals(WebviewActivity::class.java.name, component!!.className)
            assertEquals("https://example.com", getStringExtra("url"))
        }
        assertSame(home.findViewById(R.id.banner_placeholder), home.terminal.getBannerPlaceHolder())
    }
}
