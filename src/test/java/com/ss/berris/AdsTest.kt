/*
 * Robolectric tests of Home's ad and unlock flows: interstitials, watching an ad to unlock, the
 * lucky wheel, free methods, the keyboard lock after a theme preview, the preview overlays and the
 * daily free theme. Each test drives Home through calls, events or launch intents and taps views
 * in the latest dialog. It advances time by FullScreenAd.PLAY_MS so a shown ad finishes, then
 * checks dialog messages, started activities, stored configs and the statuses collected in st. Two
 * tests end by setting VIP premium and checking that the flow is then skipped.
 */
package com.ss.berris

import adnetwork.FullScreenAd
import android.content.Intent
import android.view.*
import android.widget.*
import com.bluehomestudio.luckywheel.LuckyWheel
import com.ss.arison.plugins.PluginFactory
import com.ss.berries.R
import com.ss.berris.ads.BaseInterstitialHome.Status.*
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.store.GoPremiumFreeActivity
import com.ss.berris.themes.Theme2
import configs.RemoteConfig.Companion as RC
import fcm.FcmPayload
import indi.shinado.piping.bridge.IConfigBridge.Status.*
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    // Statuses handed to callbacks, kept in arrival order so tests can compare them with expected
    // lists.
    val st = ArrayList<Any>()
    // The keyboard style JSON passed as a preview. keyboardLocked expects keyboardStyle 3 from it
    // once it is applied.
    val kb = """{"displaySymbols":true,"keyboardStyle":3,"keyboardTextColor":7,"keyboardBackground":8,"height":2,"keyboardButtonColor":9}"""
    // The play time of one ad. Idling this long lets a shown ad finish and its follow-up run.
    val ms = FullScreenAd.PLAY_MS

    fun d() = ShadowDialog.getLatestDialog()
    // Clicks the view with this id inside the latest dialog's window, unless another root view is
    // given.
    fun tap(id: Int, v: View = d().window!!.decorView) = v.findViewById<View>(id).performClick()
    // Taps the dialog's OK, then idles n ad lengths, so ok(2) waits through two.
    fun ok(n: Int = 1) = tap(R.id.ads_ok).also { repeat(n) { idle(ms) } }
    // Returns the latest dialog's message text, or null when it has no message view; freeMethods
    // relies on the null.
    fun msg() = d().findViewById<TextView>(R.id.ads_message)?.text?.toString()
    fun m(id: Int) = assertEquals(app.getString(id), msg())
    // True when the latest dialog is showing and its content's first child is a TextView reading
    // Ad.
    fun ad() = d().isShowing && (d().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? TextView)?.text == "Ad"
    fun cfg() = InternalConfigs(app)
    fun next(h: Home) = shadowOf(h).nextStartedActivity
    fun box(h: Home) = h.findViewById<ViewGroup>(R.id.theme_preview_container)
    // Relaunches Home as if it were restarting to apply the kb preview through the free method,
    // and returns the activity.
    fun preview() = launch(Intent().putExtra("action", RestartEvent.ACTION_APPLY_THEME)
            .putExtra("preview", kb).putExtra("method", "free")).get()
    val gp = GoPremiumFreeActivity::class.java
    // Builds the free premium activity from the given intent, or from none.
    fun draw(i: Intent?) = buildActivity(gp, i).setup()

    @Test
    fun interstitial() {
        val h = launch().get()
        // The event shows an ad at once. After one play length, the go premium button appears.
        EventBus.getDefault().post(StartInterstitialEvent("t", 4, true))
        assertTrue(ad())
        idle(ms)
        assertNotNull(d().findViewById(R.id.btn_go_premium))
        // Here displayAd reports SUCCEED, which becomes the first entry of st.
        h.displayAd(4) { st += it }
        // The restart waits for the ad. Nothing starts until another play length passes, and then
        // an activity starts with action 1.
        EventBus.getDefault().post(RestartEvent(RestartEvent.ACTION_APPLY_THEME))
        assertNull(next(h))
        idle(ms)
        assertEquals(1, next(h).getIntExtra("action", 0))
        // With VIP set, displayAd reports FAILED.
        BerrisPreference(app).setPremiumVIP(true)
        h.displayAd(4) { st += it }
        assertEquals(listOf(SUCCEED, FAILED), st)
    }

    @Test
    fun watchAd() {
        // Remote config lets the free premium offer appear once. The first unlock attempt shows
        // that offer, and the second asks the user to watch an ad.
        remote(RC.GO_PREMIUM_FREE_ENABLED, true)
        remote(RC.GO_PREMIUM_FREE_COUNT, 1)
        val h = launch().get()
        val w = { h.watchAdToUnlock("x", "", false) { st += it } }
        w()
        m(R.string.ads_free_premium)
        w()
        m(R.string.ads_watch_to_unlock)
        // Keeps the dialog's root view so its OK can be tapped again after the dialog is
        // cancelled.
        val o = d().window!!.decorView
        tap(R.id.ads_ok, o)
        // After the cancel and the second OK, an ad shows while st holds one status; once the ad
        // has played, st holds two NONE.
        d().cancel()
        idle()
        tap(R.id.ads_ok, o)
        idle(ms)
        assertTrue(ad())
        assertEquals(1, st.size)
        idle(ms)
        assertEquals(listOf(NONE, NONE), st)
        // Launching with the unlock flag leaves plugin 56 locked until earn points is tapped and
        // an ad plays.
        launch(Intent().putExtra("flag", FcmPayload.ACTION_UNLOCK))
        assertTrue(PluginFactory.isLocked(app, 56))
        tap(R.id.btn_earn_points)
        idle(ms)
        assertFalse(PluginFactory.isLocked(app, 56))
    }

    @Test
    fun luckyDraw() {
        val h = launch().get()
        // Confirming go free premium starts GoPremiumFreeActivity, which is then built from that
        // intent.
        h.goFreePremium("x")
        tap(R.id.ads_ok)
        draw(next(h).also { assertEquals(gp.name, it.component!!.className) })
        val w = d().findViewById<LuckyWheel>(R.id.ads_wheel)
        tap(R.id.ads_go)
        idle(ms)
        // The first idle covers the ad, and the second about 3.1 s of wheel spin before points are
        // stored.
        idle(3100)
        // Maps the final angle to a prize: eight 45-degree slices counted back from 1440, which is
        // four turns. A rotation of 1350 gives (1440 - 1350) / 45 = 2, so 15 points are expected.
        assertEquals(listOf(5, 10, 15, 20, 30, 50, 80, 500)[((1440 - w.rotation) / 45).toInt()], cfg().getUserPoints("points"))
        // With no ad fill, the go button disables itself and a toast shows Error: 3. The flag is
        // reset in finally, so later tests get fills.
        FullScreenAd.noFill = true
        try {
            val g = draw(null).let { d().findViewById<View>(R.id.ads_go) }
            g.performClick()
            assertFalse(g.isEnabled)
            assertEquals("Error: 3", ShadowToast.getTextOfLatestToast())
        } finally {
            FullScreenAd.noFill = false
        }
    }

    @Test
    fun freeMethods() {
        // Enables the earn points dialog, caps widget free methods at one, and picks plugin
        // selection version 2.
        remote(RC.DISPLAY_EARN_POINTS_DIALOG, true)
        remote(RC.WIDGET_FREE_METHOD_MAX, 1)
        remote(RC.SELECT_PLUGINS_VERSION, 2)
        val c = launch()
        val h = c.get()
        h.applyForFree("x", "") { st += it }
        m(R.string.ads_apply_free)
        // applyForFree reports NONE once OK is tapped and the ad has played.
        ok()
        assertEquals(listOf(NONE), st)
        // The free method dialog's OK opens GoPremiumFreeActivity. GO_EARN_POINTS arrives only
        // after Home pauses and resumes.
        h.showFreeMethodDialog("x") { st += it }
        tap(R.id.ads_ok)
        idle()
        assertEquals(gp.name, next(h).component!!.className)
        assertEquals(1, st.size)
        c.pause().resume()
        assertEquals(listOf(NONE, GO_EARN_POINTS), st)
        // Opens plugin selection for slot 0 with plugin 54, clicks the fourth row, then cancels.
        // The first run ends on the unlock earn message, and the second, past the cap of one,
        // shows no message.
        val fail = {
            h.selectPlugins(0, 54) { _, _ -> }
            d().findViewById<ViewGroup>(R.id.config_list).getChildAt(3).performClick()
            idle()
            d().cancel()
            idle()
        }
        fail()
        m(R.string.ads_unlock_earn)
        d().dismiss()
        fail()
        assertNull(msg())
    }

    @Test
    fun keyboardLocked() {
        // Locks the keyboard after previews and enables free premium. The saved current style,
        // keyboardStyle 0 here, becomes the restore point.
        remote(RC.APPLY_THEME_PREVIEW_KEYBOARD_LOCKED, true)
        remote(RC.GO_PREMIUM_FREE_ENABLED_V2, true)
        cfg().saveRestoredKeyboardStyle()
        var h = preview()
        // Tapping yes, then OK through two ad plays, keeps style 3 from kb and then offers free
        // premium.
        tap(R.id.btn_yes, box(h))
        ok(2)
        assertEquals(3, cfg().keyboardStyle)
        m(R.string.ads_free_premium)
        h = preview()
        // Tapping no restores the saved style 0. Tapping apply afterwards, again through two
        // plays, brings style 3 back.
        tap(R.id.btn_no, box(h))
        assertEquals(0, cfg().keyboardStyle)
        tap(R.id.btn_apply, box(h))
        ok(2)
        assertEquals(3, cfg().keyboardStyle)
    }

    @Test
    fun overlays() {
        remote(RC.GO_PREMIUM_FREE_ENABLED_V2, true)
        var h = preview()
        // The more button opens a promotion dialog.
        tap(R.id.btn_more, box(h))
        assertNotNull(d().findViewById(R.id.promotion_cta))
        h = preview()
        // Tapping keep shows the free premium offer.
        tap(R.id.btn_keep, box(h))
        m(R.string.ads_free_premium)
        var n = ""
        // The overlay runs its first lambda on yes and its second on no, so the loop builds "ar".
        for (b in listOf(R.id.btn_yes, R.id.btn_no)) {
            h.terminal.showConfigChangeOverlay({ n += "a" }, { n += "r" })
            tap(b, box(h))
        }
        assertEquals("ar", n)
        // With VIP set, the preview box gets no children.
        BerrisPreference(app).setPremiumVIP(true)
        assertEquals(0, box(preview()).childCount)
    }

    @Test
    fun dailyTheme() {
        // A stored theme lets the apply-theme flag offer it free. OK then starts the next activity
        // with method "free".
        Theme2().apply { sId = "a"; theme = "{}" }.save()
        val h = launch(Intent().putExtra("flag", FcmPayload.ACTION_APPLY_THEME).putExtra("themeId", 1)).get()
        m(R.string.ads_free_theme)
        tap(R.id.ads_ok)
        assertEquals("free", next(h).getStringExtra("method"))
        // After a push time is recorded, a plain launch also shows the free theme dialog.
        BerrisPreference(app).setReceivePushTime(System.currentTimeMillis())
        launch()
        assertTrue(d().isShowing)
        m(R.string.ads_free_theme)
    }
}
