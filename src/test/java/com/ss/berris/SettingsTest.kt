/*
 * Robolectric tests of settings that outlast a single Home. A keyboard style passed to
 * configKeyboard must show on the next launch, and a remote flag picks which plugin dialog
 * selectPlugins opens. A new install has no premium state. The applied-themes report is
 * rate-limited by a time stored in the configs preferences.
 */
package com.ss.berris

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import com.shinado.piping.keyboard.KeyboardStyle
import com.ss.berries.R
import com.ss.berris.impl.Methods
import configs.RemoteConfig
import indi.shinado.piping.config.InternalConfigs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun keyboardChosenInHomeIsTheTerminalsAfterRestart() {
        // The second launch builds its keyboard from the stored style, not from the first Home's
        // views.
        launch().get().configKeyboard(KeyboardStyle(R.drawable.keyboard_red, Color.RED, Color.BLUE, Color.GREEN, 2, false, 0))
        val keyboard = launch().get().findViewById<LinearLayout>(R.id.keyboard)
        assertEquals(Color.BLUE, (keyboard.background as ColorDrawable).color)
        assertEquals(View.GONE, keyboard.getChildAt(0).visibility)
    }

    @Test
    fun remoteFlagPicksThePluginDialogAndUnsetKeyGivesItsDefault() {
        val home = launch().get()
        var picked = -1
        home.selectPlugins(0, 54) { id, _ -> picked = id }
        // Without the flag, the picked row is stored as the startup items and the callback is not
        // called. With version 2, the callback receives the id instead.
        pick(1)
        assertEquals(-1, picked)
        assertEquals("55", InternalConfigs(app).startUpItems)
        remote(RemoteConfig.SELECT_PLUGINS_VERSION, 2)
        home.selectPlugins(0, 54) { id, _ -> picked = id }
        pick(0)
        assertEquals(54, picked)
    }

    /**
     * row + 1 skips the list's first child, so row 0 is the second child.
     */
    private fun pick(row: Int) = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.config_list).getChildAt(row + 1).performClick()

    @Test
    fun newInstallIsNotPremium() {
        val home = launch().get()
        assertFalse(home.isVIP() || Methods.isPro() || Methods.isAdsDisabled())
    }

    @Test
    fun appliedThemesReportIsLoggedOnceAnHourFromTheFirstResume() {
        val home = launch()
        fun reports() = ShadowLog.getLogsForTag("Analystics").count { it.msg.startsWith("APCount_1.0_1_") }
        assertEquals(1, reports())
        home.pause().resume()
        assertEquals(1, reports())
        // Moving the stored time back by 3,600,001 ms, just over an hour, makes the next resume
        // log a second report.
        app.getSharedPreferences("configs", 0).edit()
                .putLong("campaignTime_report_applied_themes_count", System.currentTimeMillis() - 3_600_001).commit()
        home.pause().resume()
        assertEquals(2, reports())
    }
}
