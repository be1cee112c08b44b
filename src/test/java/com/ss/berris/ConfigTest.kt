/*
 * Robolectric tests of Home's configuration flows: the long-press menu, the wallpaper, settings
 * and popup screens, keyboard styles, color templates, and plugin and console selection. Each test
 * invokes a Home call inside go, which idles the main looper afterwards, then taps dialog rows or
 * views. It checks stored values through InternalConfigs and what the keyboard and terminal views
 * show. Configuration screens start as an activity whose fragment extra names
 * ConfigurationFragment; screen() builds that activity from the next started intent.
 */
package com.ss.berris

import android.content.DialogInterface.*
import android.graphics.drawable.*
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appstore.AppStore
import com.ss.aris.open.console.functionality.ITextureAris.ColorType.THEME
import com.ss.aris.open.console.impl.TerminalKeyboard
import com.ss.arison.R
import com.ss.berris.configs.*
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import configs.RemoteConfig
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    lateinit var h: Home
    /**
     * Creates a new InternalConfigs on each read, so the values reflect what was just stored.
     */
    val c get() = InternalConfigs(app)
    /**
     * Looks up the latest dialog on each access, because flows replace dialogs.
     */
    val d get() = ShadowDialog.getLatestDialog()
    val dp = app.resources.displayMetrics.density
    /**
     * Opaque red as an ARGB int, 0xFFFF0000.
     */
    val red = -0x10000
    val set = IConfigBridge.SETTINGS
    /**
     * Returns the first key of the keyboard's second row. Child 0 is the row that turning
     * displaySymbols off hides.
     */
    fun key() = (h.findViewById<ViewGroup>(R.id.keyboard).getChildAt(1) as ViewGroup).getChildAt(0) as TextView
    fun btn() = key().background as GradientDrawable
    fun next() = shadowOf(h).nextStartedActivity
    /**
     * Asserts that the next started activity names ConfigurationFragment.
     */
    fun opened() = assertEquals(ConfigurationFragment::class.java.name, next().getStringExtra("fragment"))
    fun screen() = Robolectric.buildActivity(FragmentHostActivity::class.java, next()).setup().get()
    /**
     * Clicks list child i + 1, so row(0) is the second child, and then idles.
     */
    fun row(i: Int) = d.findViewById<ViewGroup>(R.id.config_list).getChildAt(i + 1).performClick().also { idle() }
    fun content() = d.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    fun go(f: Home.() -> Unit) = h.f().also { idle() }
    /**
     * Sends a down touch and then an up touch (actions 0 and 1) at x, y, then idles.
     */
    fun tap(v: View, x: Float = 0f, y: Float = 1f) = (0..1).forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }.let { idle() }
    /**
     * Touches the list 2 px inside child i's origin, then returns the list's child count.
     */
    fun tapItem(id: Int, i: Int) = d.findViewById<ViewGroup>(id).run { getChildAt(i).let { tap(this, it.x + 2, it.y + 2) }; childCount }

    @Before
    fun start() {
        h = launch().get()
    }

    @Test
    fun menu() {
        // A long press opens the config menu in the terminal bar color, and its settings row opens
        // configuration.
        val press = { go { terminal.longClickableView!!.performLongClick() } }
        press()
        assertEquals(h.getColor(com.ss.berries.R.color.terminal_bar_color), (d.window!!.decorView.background as ColorDrawable).color)
        row(set - IConfigBridge.WALLPAPER)
        opened()
        // Cancelling the menu shows an ad only when remote config enables home-config ads.
        for (ad in listOf(false, true)) {
            remote(RemoteConfig.AD_ENABLED_HOME_CONFIG, ad)
            press()
            go { d.cancel() }
            assertEquals(ad, h.adDisplaying)
        }
        // Lets the ad finish before VIP is set. With VIP, a long press shows no menu and opens
        // configuration directly.
        idle(adnetwork.FullScreenAd.PLAY_MS)
        BerrisPreference(app).setPremiumVIP(true)
        press()
        assertFalse(d.isShowing)
        opened()
    }

    @Test
    fun screens() {
        // Clicking the second wallpaper option sets the preview background color checked below.
        go { config(IConfigBridge.WALLPAPER) }
        (content() as ViewGroup).getChildAt(1).performClick()
        assertEquals(-0xf2d4bb, (h.terminal.wallpaperPreviewView.background as ColorDrawable).color)
        // The settings section opens configuration both through config and through
        // StartConfigEvent.
        h.config(set)
        opened()
        EventBus.getDefault().post(StartConfigEvent(set))
        opened()
        // Clicking the popup window content turns the floating window off.
        go { config(IConfigBridge.POPUP_WINDOW) }
        content().performClick()
        assertFalse(c.isFloatingWindowEnabled)
    }

    @Test
    fun settings() {
        h.config(set)
        val s = screen()
        // config_style is clicked twice, which gives style 2. With the other clicks and the touch
        // on the background control, the stored values become sound off, vibrate on, symbols
        // hidden, layout 1 and red.
        for (id in listOf(R.id.config_sound, R.id.config_vibrate, R.id.config_symbols, R.id.config_style, R.id.config_style, R.id.config_height))
            s.findViewById<View>(id).performClick()
        tap(s.findViewById(R.id.config_background))
        val k = h.findViewById<TerminalKeyboard>(R.id.keyboard)
        assertEquals(listOf(false, true, false, 2, 1, red), c.run { listOf(keyboardSound, keyboardVibrate, displaySymbols, keyboardStyle, keyboardLayout, keyboardBackground) })
        // The live keyboard follows at once: a 16 dp corner radius, a 41 dp key row and a red
        // background.
        assertEquals(listOf(false, true, View.GONE, 16 * dp, (41 * dp).toInt(), red), listOf(k.sound, k.vibrate, k.getChildAt(0).visibility,
                btn().cornerRadius, k.getChildAt(1).layoutParams.height, (k.background as ColorDrawable).color))
        // Sets up state that the reset must keep: unlocked plugins and 30 coins.
        c.isPluginsLocked = false
        c.updateUserPoints("coins", 30)
        // Reset finishes both screens and restores style 0, keeps the points and the unlocked
        // plugins, and marks free_unlock as used.
        go { s.findViewById<View>(R.id.config_reset).performClick() }
        assertTrue(s.isFinishing && h.isFinishing)
        assertEquals(listOf(0, false, 30, false), c.run { listOf(keyboardStyle, isPluginsLocked, getUserPoints("coins"), isFirstTimeWith("free_unlock")) })
        // A fresh launch still has plugins unlocked.
        launch()
        assertFalse(c.isPluginsLocked)
    }

    @Test
    fun keyboardStyle() {
        go { selectKeyboardStyle() }
        // Configuration opened from the style dialog shows no reset button.
        d.findViewById<View>(R.id.btn_config_keyboard).performClick()
        assertFalse(screen().findViewById<View>(R.id.config_reset).isShown)
        // The list has four styles. Picking the second stores the values checked below, and the
        // keyboard shows them.
        assertEquals(4, tapItem(R.id.recyclerView, 1))
        assertEquals(listOf(true, 2, -11287530, 0, 0, -195903211),
                c.run { listOf(displaySymbols, keyboardStyle, keyboardTextColor, keyboardBackground, keyboardLayout, keyboardButtonColor) })
        assertEquals(listOf(-195903211, 16 * dp, -11287530), listOf(btn().color!!.defaultColor, btn().cornerRadius, key().currentTextColor))
    }

    @Test
    fun colorTemplate() {
        val t = ColorTemplateFactory.templates[0]
        // Collects the key text color, button color, indicator text color and stored THEME color.
        val shown = { listOf(key().currentTextColor, btn().color!!.defaultColor, h.terminal.indicatorTv.currentTextColor, c.getTextColor(THEME, 0)) }
        val before = shown()
        // Picking a template previews its colors without storing THEME. Cancelling asks for
        // confirmation: negative reverts to the earlier colors, and positive also stores the theme
        // color.
        for (b in intArrayOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            go { selectColorTemplate("t") }
            tapItem(R.id.colorRecyclerView, 0)
            assertEquals(listOf(t.keyboard, t.keyboard, t.theme, before[3]), shown())
            go { d.cancel() }
            go { (d as AlertDialog).getButton(b).performClick() }
            assertEquals(if (b == BUTTON_NEGATIVE) before else listOf(t.keyboard, t.keyboard, t.theme, t.theme), shown())
        }
        // With style 3, touching the picker's corner gives white text and red buttons, and done
        // stores them.
        c.keyboardStyle = 3
        go { selectColorTemplate("t") }
        tap(d.findViewById(R.id.colorPicker))
        assertEquals(listOf(-1, red, red), shown().take(3))
        d.findViewById<View>(R.id.btn_done).performClick()
        assertEquals(listOf(-1, red), listOf(c.keyboardTextColor, c.keyboardButtonColor))
    }

    @Test
    fun plugins() {
        val got = ArrayList<Int>()
        val open = { v: Int, slot: Int, row: Int ->
            remote(RemoteConfig.SELECT_PLUGINS_VERSION, v)
            go { selectPlugins(slot, 54) { w, _ -> got += w } }
            row(row)
        }
        // With plugins locked, the version 2 row 2 opening shows the premium dialog. Across the
        // four openings, two selections come back, 55 and 57, and they are stored as start-up
        // items.
        c.isPluginsLocked = true
        open(1, 0, 1)
        open(2, 0, 2)
        assertNotNull(d.findViewById(R.id.premium_dialog_title_tv))
        open(2, 0, 1)
        AppStore.recordPurchase("premium_single", "o1")
        try {
            open(3, 1, 3)
        } finally {
            // Cancelling in finally keeps the purchase from reaching other tests.
            AppStore.cancelSubscription("premium_single")
        }
        assertEquals(listOf(55, 57), got)
        assertEquals("55;57", c.startUpItems)
        // Picking the first console prints a line starting with battery. With VIP set, selecting a
        // console shows the apply theme promotion.
        go { selectConsole() }
        row(1)
        h.findViewById<ViewGroup>(R.id.output).run { assertTrue((getChildAt(childCount - 1) as TextView).text.startsWith("battery")) }
        BerrisPreference(app).setPremiumVIP(true)
        go { selectConsole() }
        assertEquals(h.getString(R.string.apply_theme), d.findViewById<TextView>(R.id.promotion_title).text)
    }
}
