/*
 * Robolectric tests of the premium flows in Home: goPremium, rateUs and redeem, driven through
 * their dialogs. AppStore, Cloud and SignIn calls set up the purchases, stored records and sign-in
 * that each flow meets. Results are read from three places: the text of the latest dialog, the
 * Status the goPremium callback stores in st, and the isVIP flag of a PremiumChangeEvent. That
 * flag reaches ev only while a test is registered on the bus. end unregisters, zeroes
 * Cloud.failingSaves, purchases and then cancels both products, and dismisses every shown dialog.
 */
package com.ss.berris

import android.app.Dialog
import android.view.*
import android.widget.TextView
import appstore.AppStore
import billing.PremiumDialog
import cloud.Cloud
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.berries.R
import com.ss.berris.IPremium.Status
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.home.Home
import configs.RemoteConfig as RC
import dimension.FlavorHelper
import indi.shinado.piping.account.*
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowDialog
import signin.SignIn

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * The buy flow accepts this order id. buyFails records "123" instead to reach the rejection
     * path.
     */
    val ok = "GPA.1234-1234-1234-12345"
    val vip = "premium_vip"
    val sub = "premium_monthly"
    val single = R.id.premium_selection_single
    val multi = R.id.premium_selection_multiple
    val buy = R.id.btn_go_premium
    /**
     * Holds the last Status passed to the goPremium callback by premium. It is null until one
     * arrives.
     */
    var st: Status? = null
    var ev = false

    /**
     * EventBus calls this only between register in a test and unregister in end.
     */
    @Subscribe
    fun on(e: PremiumChangeEvent) { ev = e.isVIP }

    @After
    fun end() {
        EventBus.getDefault().unregister(this)
        Cloud.failingSaves = 0
        AppStore.purchase(vip, "inapp")
        AppStore.purchase(sub, "subs")
        listOf(vip, sub).forEach(AppStore::cancelSubscription)
        shown().forEach { it.dismiss() }
    }

    fun shown() = ShadowDialog.getShownDialogs()
    fun dlg() = ShadowDialog.getLatestDialog()
    /**
     * Walks a view depth first and joins the text of every TextView, each followed by a space, so
     * has can find a phrase anywhere in a dialog.
     */
    fun View.all(): String = if (this is TextView) "$text " else if (this is ViewGroup) (0 until childCount).joinToString("") { getChildAt(it).all() } else ""
    fun has(s: String) = assertTrue(dlg().window!!.decorView.all().contains(s))
    fun Dialog.v(id: Int) = findViewById<View>(id)
    fun Dialog.price(c: Int) = v(c).findViewById<TextView>(R.id.purchase_price).text.toString()
    fun Dialog.click(id: Int) { v(id).performClick(); idle() }
    /**
     * Opens the premium dialog for source n, with false as the first argument, then runs the
     * looper so it shows and returns the latest dialog.
     */
    fun Home.premium(n: String) = goPremium(false, n) { st = it }.let { idle(); dlg() }
    fun Home.next() = Shadows.shadowOf(this).nextStartedActivity
    /**
     * Asserts that the next started activity is LoginActivity and returns its intent. Each call
     * takes one intent off Robolectric's started-activity queue.
     */
    fun Home.login() = next().also { assertEquals(LoginActivity::class.java.name, it.component!!.className) }
    fun user() { UserManager(app).user = UserInfo("u1", "n", false, false, "") }
    fun users() = Cloud.Query(app, "Users").find()
    /**
     * Returns the first Purchases record. buyFails shows that a rejected order also writes one.
     */
    fun bought() = Cloud.Query(app, "Purchases").find()[0]

    @Test
    fun dialog() {
        val h = launch().get()
        var d = h.premium("landscape")
        has("Car mode")
        assertEquals("$1.99", d.price(single))
        assertEquals("$4.99", d.price(multi))
        val cd = d.v(multi).findViewById<TextView>(R.id.purchase_price_promotion)
        val t = "${cd.text}"
        // The promotion countdown is compared before and after both a real one-second sleep and a
        // one-second looper advance, so wall-clock time and looper time have both moved on.
        assertTrue(t.startsWith("Ends in 4"))
        Thread.sleep(1000); idle(1000)
        assertNotEquals(t, "${cd.text}")
        // This is the paint of the first privilege's label. Selecting single strikes it through,
        // and selecting multi clears the strike.
        val p = ((d.v(R.id.privilege_1) as ViewGroup).getChildAt(1) as TextView).paint
        d.click(single)
        has("Unlock")
        assertTrue(p.isStrikeThruText)
        d.click(multi)
        assertFalse(p.isStrikeThruText)
        PremiumDialog.showWithBanner(h, "discount", "b"); idle()
        assertEquals("$2.99", dlg().price(multi))
        // With subscriptions enabled remotely, the screenshot variant is a bottom sheet and the
        // single option is priced per month.
        remote(RC.HAS_SUBSCRIPTION, true)
        PremiumDialog.showWithScreenshot(h, "previewTheme", "s"); idle()
        d = dlg()
        assertTrue(d is BottomSheetDialog)
        assertEquals("$0.99 / month", d.price(single))
    }

    @Test
    fun buy() {
        user()
        val h = launch().get()
        val d = h.premium("config")
        d.click(buy)
        // No purchase is recorded yet, so the click leaves the dialog open and Home stays non-VIP.
        assertTrue(d.isShowing && !h.isVIP())
        EventBus.getDefault().register(this)
        // After this, the next buy click succeeds with order id ok. The test then checks Home, the
        // event, the Purchases record, the Users record, the dialog text and st.
        AppStore.recordPurchase(vip, ok)
        d.click(buy)
        assertTrue(h.isVIP() && ev)
        assertEquals(ok, bought().getString("orderId"))
        assertTrue(users()[0].getBoolean("isVIP"))
        has("You are VIP now!")
        assertEquals(Status.PURCHASED_VIP, st)
    }

    @Test
    fun buyFails() {
        user()
        val h = launch().get()
        val d = h.premium("config")
        AppStore.recordPurchase(vip, "123")
        d.click(buy)
        has("order id is not valid")
        // The rejected order is still saved, with states -201.
        assertEquals(-201, bought().getInt("states"))
        assertFalse(h.isVIP())
        // failingSaves drops from 8 to 1, so seven saves failed before the dialog reported the
        // purchase as not saved and no Users record was written.
        Cloud.failingSaves = 8
        AppStore.recordPurchase(vip, ok)
        d.click(buy)
        assertEquals(1, Cloud.failingSaves)
        has("not saved")
        assertTrue(users().isEmpty())
        assertEquals(Status.PURCHASE_FAILED, st)
    }

    @Test
    fun signIn() {
        val id = SignIn.signIn(app).id
        Cloud.save(app, "Users", id, mapOf("isVIP" to true))
        // With this flag the dialog shows a login button. The Users record for the signed-in id
        // already has isVIP true, so logging in alone grants VIP.
        remote(RC.LOGIN_REQUIRED_GO_VIP, true)
        val h = launch().get()
        val d = h.premium("config")
        d.click(R.id.btn_login)
        val i = h.login()
        // LoginActivity is built from the captured intent, and its OK button is pressed as a user
        // would.
        Robolectric.buildActivity(LoginActivity::class.java, i).setup().get().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertTrue(UserManager(app).user!!.run { this.id == id && isVIPPremium })
        assertEquals(View.GONE, d.v(R.id.btn_login).visibility)
        assertEquals(Status.PURCHASED_VIP, st)
        // After logout, both the buy button and a posted LoginRequestEvent send the user to
        // LoginActivity.
        UserManager(app).user = null
        h.premium("config").click(buy)
        h.login()
        EventBus.getDefault().post(LoginRequestEvent()); idle()
        h.login()
    }

    @Test
    fun rate() {
        val c = launch()
        val h = c.get()
        var r = false
        // OK in the rate dialog opens the store url. Resuming Home and advancing 3000 ms then
        // grants VIP and calls back with true.
        h.rateUs(false) { r = it }
        dlg().click(R.id.btn_ok)
        val u = h.next().dataString
        assertEquals(FlavorHelper.getAPKUrl(h, h.packageName), u)
        assertFalse(h.isVIP())
        c.pause().resume(); idle(3000)
        assertTrue(h.isVIP() && r)
        has("premium now")
        val n = shown().size
        // rateUs(true) opens the same url at once. Returning afterwards adds no dialog, which the
        // unchanged dialog count confirms.
        h.rateUs(true) {}
        assertEquals(u, h.next().dataString)
        c.pause().resume(); idle(3000)
        assertEquals(n, shown().size)
    }

    @Test
    fun lapse() {
        remote(RC.HAS_SUBSCRIPTION, true); remote(RC.DISABLE_LOGIN_GO_VIP, true); remote(RC.RESTORE_THEME_VIP_CANCELLED, true)
        val c = launch()
        val h = c.get()
        // This restored theme's items value is expected to become the startup items once VIP
        // lapses.
        InternalConfigs(h).restoredTheme = """{"items":"57"}"""
        val d = h.premium("config")
        AppStore.recordPurchase(sub, ok)
        d.click(single)
        d.click(buy)
        c.pause().resume(); idle()
        assertTrue(h.isVIP())
        // Cancelling and resuming removes VIP and shows a notice. Dismissing the notice applies
        // the restored items "57".
        AppStore.cancelSubscription(sub)
        c.pause().resume(); idle()
        assertFalse(h.isVIP())
        has("VIP is off")
        dlg().dismiss(); idle()
        assertEquals("57", InternalConfigs(h).startUpItems)
        h.redeem("X"); idle()
        has("Invalid code")
        // Code X works only after an unused RedeemCodes record exists, and only once, so the third
        // try is refused.
        Cloud.save(app, "RedeemCodes", null, mapOf("code" to "X", "used" to false))
        h.redeem("X"); idle()
        assertTrue(h.isVIP())
        has("You are VIP now!")
        h.redeem("X"); idle()
        has("Invalid code")
    }
}
