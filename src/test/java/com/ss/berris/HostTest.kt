/*
 * Robolectric tests of Home as the host of the terminal. Each test starts Home through launch,
 * which replaces the EventBus default instance. The test then drives Home by posting events on
 * that bus, clicking its views or calling its methods, and reads the results back from the
 * terminal's views, the latest dialog and the intents Home started. Wallpaper setting goes through
 * the Wallpapers shadow, whose companion field keeps the last bitmap passed to
 * WallpaperManager.setBitmap.
 */
package com.ss.berris

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.aris.open.console.impl.TerminalKeyboard
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.arison.configs.TextSizeChangeEvent
import com.ss.berries.R
import com.ss.berris.ads.AdType
import com.ss.berris.configs.keyboard.*
import com.ss.berris.home.Home
import com.ss.berris.themes.ResetEvent
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HostTest {
    /**
     * This is a getter, not a stored value. launch clears EventBus's default instance, so every
     * access has to fetch the instance the latest Home registered with.
     */
    private val bus get() = EventBus.getDefault()

    @Test
    fun homeHostsTheTerminalAndItsLifecycle() {
        val controller = launch()
        val terminal = controller.get().terminal
        assertSame(terminal.inputDisplay, controller.get().findViewById(R.id.inputDisplay))
        assertTrue(bus.isRegistered(terminal))
        // Running pause, stop and destroy is expected to unregister the terminal, and the check
        // after it fails if the terminal is still subscribed.
        controller.pause().stop().destroy()
        assertFalse(bus.isRegistered(terminal))
    }

    @Test
    fun relaysChangeWhatTheTerminalShows() {
        val home = launch().get()
        val keyboard = home.findViewById<LinearLayout>(R.id.keyboard)
        // The key comes from the second row because the first row is the one
        // DisplaySymbolChangeEvent hides.
        val key = (keyboard.getChildAt(1) as ViewGroup).getChildAt(0) as TextView
        bus.post(TextColorSetEvent(ColorType.BASE, Color.RED))
        bus.post(TextColorSetEvent(ColorType.THEME, Color.GREEN))
        bus.post(TextSizeChangeEvent(20))
        bus.post(KeyboardBackgroundColorSetEvent(Color.BLUE))
        bus.post(KeyboardTextColorSetEvent(Color.YELLOW))
        bus.post(KeyboardButtonColorSetEvent(Color.CYAN))
        bus.post(KeyboardStyleSetEvent(2))
        bus.post(KeyboardHeightSetEvent(10))
        bus.post(KeyboardSoundEffectEnableEvent(false))
        bus.post(KeyboardVibrationSetEvent(true))
        bus.post(DisplaySymbolChangeEvent(false))
        assertEquals(Color.RED, home.terminal.inputDisplay.currentTextColor)
        assertEquals(Color.GREEN, home.terminal.indicatorTv.currentTextColor)
        // textSize is in pixels, so dividing by scaledDensity turns it back into the 20 sp that
        // was posted. The 0.01 tolerance absorbs float rounding.
        assertEquals(20f, home.terminal.inputDisplay.textSize / home.resources.displayMetrics.scaledDensity, 0.01f)
        assertEquals(Color.BLUE, (keyboard.background as ColorDrawable).color)
        assertEquals(Color.YELLOW, key.currentTextColor)
        (key.background as GradientDrawable).apply {
            assertEquals(Color.CYAN, color!!.defaultColor)
            // The corner radius is in pixels, so the expected 16 dp is multiplied by density
            // before comparing.
            assertEquals(16 * home.resources.displayMetrics.density, cornerRadius, 0.01f)
        }
        // Height event 10 is expected to give a 50 dp row. toInt matches the whole-pixel height
        // that layoutParams holds.
        assertEquals((50 * home.resources.displayMetrics.density).toInt(), keyboard.getChildAt(1).layoutParams.height)
        assertEquals(View.GONE, keyboard.getChildAt(0).visibility)
        (keyboard as TerminalKeyboard).apply { assertFalse(sound); assertTrue(vibrate) }
        // Input method 1 is expected to hide the whole keyboard view.
        bus.post(InputmethodChangeEvent(1))
        assertEquals(View.GONE, keyboard.visibility)
    }

    @Test
    @Config(shadows = [Wallpapers::class])
    fun chosenColourBecomesTheSystemWallpaper() {
        val home = launch().get()
        home.selectWallpaper()
        // The dialog content is a row of swatches. The third child is one colour, and clicking the
        // last child applies the choice, as the checks below show.
        val row = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        row.getChildAt(2).performClick()
        val preview = home.terminal.wallpaperPreviewView
        assertEquals((row.getChildAt(2).background as ColorDrawable).color, (preview.background as ColorDrawable).color)
        row.getChildAt(row.childCount - 1).performClick()
        // Runs the queued main-looper work so the preview reset and the loading indicator take
        // effect.
        idle()
        assertEquals(Color.TRANSPARENT, (preview.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, home.terminal.loadingWallpaperView.visibility)
        // The bitmap arrives asynchronously, so this polls up to 101 times at 20 ms each, about
        // two seconds, until the shadow records it.
        for (i in 0..100) if (Wallpapers.set == null) Thread.sleep(20)
        assertNotNull(Wallpapers.set)
        // Advancing the looper clock by 1100 ms lets the delayed hide of the loading view run.
        idle(1100)
        assertEquals(View.GONE, home.terminal.loadingWallpaperView.visibility)
    }

    /** Robolectric's own wallpaper shadow can't load on SDK 35; this one records the bitmap set. */
    @Implements(WallpaperManager::class)
    class Wallpapers {
        /**
         * Under this shadow, WallpaperManager.setBitmap stores the bitmap instead of applying it.
         */
        @Implementation
        fun setBitmap(bitmap: Bitmap) {
            set = bitmap
        }

        companion object {
            /**
             * A companion field lets the test read the bitmap without reaching the shadow
             * instance. It stays null until setBitmap runs.
             */
            var set: Bitmap? = null
        }
    }

    @Test
    fun longPressOpensTheConfigMenu() {
        val home = launch().get()
        // longClickableView is nullable, and the !! makes the test throw if the terminal exposes
        // none.
        home.terminal.longClickableView!!.performLongClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.config_list))
    }

    @Test
    fun resetPutsSettingsBackAndRestarts() {
        val home = launch().get()
        // Asking for the size with default 11 and getting 11 back shows that the stored 30 was
        // removed by the reset.
        InternalConfigs(app).setTextSize(30)
        bus.post(ResetEvent())
        assertEquals(11, InternalConfigs(app).getTextSize(11))
        // Reset is expected to start a fresh Home and finish the current one.
        assertEquals(Home::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun restartWaitsForTheAdAndHandsTheAppliedThemeToTheTerminal() {
        val home = launch().get()
        // Showing an APPLY_THEME ad first makes the following restart wait for it.
        home.displayAd(AdType.APPLY_THEME) {}
        val style = InternalConfigs(app).currentKeyboardStyle
        bus.post(RestartEvent(RestartEvent.ACTION_APPLY_THEME, style, "free"))
        // No activity has started yet, because the restart is held back while the ad runs.
        // Advancing 3000 ms of looper time lets it go ahead.
        assertNull(shadowOf(home).nextStartedActivity)
        idle(3000)
        val intent: Intent = shadowOf(home).nextStartedActivity
        assertEquals("free", intent.getStringExtra("method"))
        // Launching the restart intent as a new Home shows the applied theme as a single preview
        // in the container.
        val next = launch(intent).get()
        assertEquals(1, next.findViewById<ViewGroup>(R.id.theme_preview_container).childCount)
    }
}
