/*
 * Robolectric tests of themes and the features around them: cloud themes downloaded into the local
 * Theme2 table, the themes dialog and store screen, remote campaigns, pushed messages and widget
 * unlocks. Themes are seeded with cloud and read back from the database with saved. New-theme
 * events are collected in got while the test is registered on the bus. Started activities are read
 * with nx, and some are driven by building them from the captured intent.
 */
package com.ss.berris

import android.graphics.Bitmap
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cloud.Cloud
import com.activeandroid.query.Select
import com.ss.arison.configs.HasNewThemeEvent
import com.ss.arison.plugins.PurchaseUnlockWidgets
import com.ss.berries.R
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.store.ViewPagerTitle
import com.ss.berris.themes.Theme2
import configs.RemoteConfig
import fcm.*
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import push.PushService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThemesTest {
    private val got = ArrayList<String>()

    @Subscribe
    fun on(e: HasNewThemeEvent) = got.add(e.serverId)

    /**
     * Saves a Themes record with a null id. newThemes shows that the returned value is what the
     * app records for a new theme.
     */
    private fun cloud(id: String, t: String = "{\"colorBase\":5}") =
            Cloud.save(app, "Themes", null, mapOf("serverId" to id, "theme" to t))

    private fun saved() = Select().from(Theme2::class.java).execute<Theme2>().map { it.serverId }.sorted()
    private fun nx(a: android.app.Activity) = shadowOf(a).nextStartedActivity
    private fun d() = ShadowDialog.getLatestDialog()
    /**
     * An ad counts as showing when the latest dialog is open and its content is a TextView reading
     * "Ad".
     */
    private fun adOn() = d().isShowing && (d().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text == "Ad"
    private fun kids(v: ViewGroup) = (0 until v.childCount).map { v.getChildAt(it) }

    @Test
    fun newThemes() {
        cloud("a")
        // A theme whose JSON is "x" is not stored, so only "a" remains after launch.
        cloud("bad", "x")
        val c = launch()
        EventBus.getDefault().register(this)
        assertEquals(listOf("a"), saved())
        val b = cloud("b")
        // Resuming does not fetch "b" until CHECK_THEMES_TIME_MIN is 0. After that, "b" is saved,
        // appended to newThemes and announced once.
        c.pause().resume()
        assertEquals(listOf("a"), saved())
        remote(RemoteConfig.CHECK_THEMES_TIME_MIN, 0)
        c.pause().resume()
        EventBus.getDefault().unregister(this)
        assertEquals(listOf("a", "b"), saved())
        assertEquals("$b;", app.getSharedPreferences("configs", 0).getString("newThemes", ""))
        assertEquals(listOf("b"), got)
    }

    @Test
    fun themesDialog() {
        cloud("a")
        var h = launch().get()
        h.displayThemes("t")
        idle()
        // Picking the first theme closes the dialog, stores its JSON as the restored theme and
        // starts an intent with action 1 and method free.
        d().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        assertFalse(d().isShowing)
        assertEquals("{\"colorBase\":5}", InternalConfigs(app).restoredTheme)
        assertEquals(1 to "free", nx(h).run { getIntExtra("action", 0) to getStringExtra("method") })
        h = launch().get()
        h.displayThemes("t")
        // The promotion button opens FragmentHostActivity. Cancelling shows an ad, and so does
        // pressing back on a later dialog.
        d().findViewById<View>(R.id.promotion_cta).performClick()
        assertEquals(FragmentHostActivity::class.java.name, nx(h).component!!.className)
        d().findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(adOn())
        idle(3000)
        h.displayThemes("t")
        d().onBackPressed()
        idle()
        assertTrue(adOn())
    }

    @Test
    fun store() {
        cloud("a")
        val h = launch().get()
        h.store()
        val s = buildActivity(FragmentHostActivity::class.java, nx(h)).setup().get()
        idle()
        val t = s.findViewById<ViewPagerTitle>(R.id.themes_title)
        // a and b are the first two title children, and the two-value destructuring needs at least
        // that many.
        val (a, b) = kids(t).map { it as TextView }
        // Sizes and colours of both titles. After switching to page 1 they are expected to have
        // swapped between a and b.
        val was = listOf(a.textSize, a.currentTextColor, b.textSize, b.currentTextColor)
        b.performClick()
        idle(500)
        assertEquals(1, s.findViewById<ViewPager>(R.id.themes_pager).currentItem)
        assertEquals(was, listOf(b.textSize, b.currentTextColor, a.textSize, a.currentTextColor))
        val rv = s.findViewById<RecyclerView>(R.id.recyclerView)
        val pv = (rv.parent as View).findViewById<View>(R.id.themes_preview)
        // Clicking a theme replaces the first title with an ImageView and shows the preview.
        // Clicking that view brings both titles back and hides the preview.
        rv.getChildAt(0).performClick()
        idle(500)
        assertTrue(t.getChildAt(0) is ImageView && a.visibility == View.GONE && pv.isShown)
        t.getChildAt(0).performClick()
        idle(500)
        assertEquals(listOf(a, b), kids(t))
        assertTrue(a.isShown && !pv.isShown)
        rv.getChildAt(0).performClick()
        idle(500)
        // Changing page while a preview is open also restores both titles and hides the preview.
        s.findViewById<ViewPager>(R.id.themes_pager).currentItem = 0
        idle(500)
        assertEquals(listOf(a, b), kids(t))
        assertTrue(a.isShown && b.isShown && !pv.isShown)
        // After animateOut, moving to page 1 still swaps the title styles the same way.
        t.animateOut()
        idle(500)
        s.findViewById<ViewPager>(R.id.themes_pager).currentItem = 1
        idle(500)
        assertEquals(was, listOf(b.textSize, b.currentTextColor, a.textSize, a.currentTextColor))
    }

    @Test
    fun campaigns() {
        val f = File(app.filesDir, "b")
        // Writes an 8 by 4 PNG to app files so the store campaign's banner can load from a file
        // url.
        f.outputStream().use { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val (web, k) = "http://x.invalid/1" to RemoteConfig.CAMPAIGN_STORE
        for (c in listOf(RemoteConfig.CAMPAIGN_CONFIG, RemoteConfig.CAMPAIGN_EXIT)) remote(c, "[{\"banner\":\"$web\"}]")
        remote(k, "[{\"banner\":\"file://${f.path}\",\"link\":\"https://x.example\"}]")
        var h = launch().get()
        // Two campaigns share the web url, but the log is expected to name it once, and the file
        // banner is not listed.
        assertEquals(listOf(web), ShadowLog.getLogsForTag("Home").filter { "preloading" in it.msg }.map { it.msg.substringAfter("-> ") })
        val p = FrameLayout(h)
        var r = ""
        val show = { h.displayCampaign(p, k, "t", 0, { r += "s" }, { r += "f" }, { r += "c" }) }
        show()
        // Polls up to 1000 times, sleeping 10 ms and running the looper each time, until the
        // success callback appends "s".
        for (i in 0..999) if (r.isEmpty()) Thread.sleep(10).also { idle() }
        assertEquals("s", r)
        p.getChildAt(0).performClick()
        // Clicking the banner runs the click callback and starts an intent carrying the link as
        // its url extra.
        assertEquals("sc" to "https://x.example", r to nx(h).getStringExtra("url"))
        // For a VIP the campaign is not shown. The failure callback runs after exactly 1000 ms of
        // looper time, not at 999 ms.
        BerrisPreference(app).setPremiumVIP(true)
        h = launch().get()
        r = ""
        show()
        idle(999)
        assertEquals("", r)
        idle(1)
        assertEquals("f", r)
    }

    @Test
    fun push() {
        val h = launch().get()
        // The delivered push prints "Hi: new" in the output. Clicking it starts
        // FirebaseMessageHandleActivity, which forwards to Home with the action as the flag extra.
        PushService.deliver(mapOf("title" to "Hi", "body" to "new", "action" to "${FcmPayload.ACTION_THEMES}"))
        idle()
        kids(h.findViewById(R.id.output)).first { (it as? TextView)?.text == "Hi: new" }.performClick()
        val i = nx(buildActivity(FirebaseMessageHandleActivity::class.java, nx(h)).setup().get())
        assertEquals(h.javaClass.name to FcmPayload.ACTION_THEMES, i.component!!.className to i.getIntExtra("flag", 0))
        // Both theme flags open the Apply theme dialog on launch.
        for (flag in listOf(FcmPayload.ACTION_THEMES, FcmPayload.ACTION_NEW_THEME2_HOT_FIX)) {
            launch(i.putExtra("flag", flag))
            d().run { assertEquals(true to "Apply theme", isShowing to findViewById<TextView>(R.id.promotion_title).text); dismiss() }
        }
        // Startup items are cleared so that any memory line comes from the memory flag.
        InternalConfigs(app).startUpItems = ""
        val m = launch(i.putExtra("flag", FcmPayload.ACTION_MEMORY)).get()
        assertTrue(kids(m.findViewById(R.id.output)).any { "${(it as? TextView)?.text}".startsWith("memory: ") })
    }

    @Test
    fun unlockWidgets() {
        launch()
        // The unlock event is posted once with DISABLE_LOGIN_GO_VIP false and once with it true.
        // The result is one AppliedThemes record listing the theme id.
        for (off in listOf(false, true)) {
            remote(RemoteConfig.DISABLE_LOGIN_GO_VIP, off)
            EventBus.getDefault().post(PurchaseUnlockWidgets())
        }
        val id = app.resources.getInteger(com.ss.views.R.integer.theme_id)
        assertEquals(listOf("$id;"), Cloud.Query(app, "AppliedThemes").find().map { it.getString("ids") })
    }
}
