/*
 * BillingConstants names the product ids, mirrors AppStore's two type constants and holds mutable
 * price strings. BillingManager adapts AppStore to IBillManager: queries and purchases are
 * answered synchronously through the caller's callbacks. A subscription's order id is kept under
 * "sub" in the private "billing" preferences, and onResume compares it with AppStore's current
 * subscriptions.
 */
package billing

import android.app.Activity
import android.content.Context
import appstore.AppStore
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.impl.BerrisPreference
import dimension.FlavorHelper
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import org.greenrobot.eventbus.EventBus

typealias BillManagerWrap = BillingManager

object BillingConstants {
    const val INAPP_SINGLE = "premium_single"
    const val INAPP_VIP = "premium_vip"
    const val INAPP_VIP_DISCOUNT = "premium_vip_discount"
    const val INAPP_VIP_ORIGINAL = "premium_vip_original"
    const val SUB_MONTHLY = "premium_monthly"
    const val SUBS = AppStore.SUBS
    const val INAPP = AppStore.INAPP
    var PRICE_SINGLE = ""
    var PRICE_VIP_DISCOUNT = ""
    var PRICE_VIP_ORIGINAL = ""
}

/** When a valid subscription bought here (so PremiumDialog made its buyer VIP) lapses, VIP is taken back on resume. */
class BillingManager(activity: Activity) : IBillManager {
    private val prefs = activity.getSharedPreferences("billing", Context.MODE_PRIVATE)
    private val bPref = BerrisPreference(activity)

    /**
     * Calls onReady at once; there is no asynchronous setup to wait for.
     */
    fun init(activity: Activity, onReady: () -> Unit) = onReady()

    /**
     * Each entry of the query result becomes a SkuItem of its key and value; the callback gets a
     * list here, not null.
     */
    override fun querySkuDetails(skus: List<String>, type: String, cb: (List<SkuItem>?) -> Unit) {
        cb(AppStore.query(skus, type).map { SkuItem(it.key, it.value) })
    }

    override fun purchase(activity: Activity, sku: String, type: String, callback: PurchaseItemCallback) {
        // A null result from AppStore counts as a cancel with USER_CANCELED, and
        // onPurchasesUpdated is not called.
        val paid = AppStore.purchase(sku, type) ?: return callback.onPurchaseCancelled(null, AppStore.USER_CANCELED)
        // Only subscriptions with an order id that FlavorHelper accepts are recorded; a later one
        // overwrites the earlier id.
        if (type == AppStore.SUBS && FlavorHelper.isOrderValid(paid.orderId)) prefs.edit().putString("sub", paid.orderId).apply()
        callback.onPurchasesUpdated(PurchaseItem(paid.orderId, paid.sku, paid.price))
    }

    override fun onPause() {}

    override fun onResume() {
        // With no recorded subscription there is nothing to check.
        val orderId = prefs.getString("sub", null) ?: return
        // The recorded order still among AppStore's subscriptions means it is active, so nothing
        // changes.
        if (AppStore.purchases(AppStore.SUBS).any { it.orderId == orderId }) return
        // The record is dropped before the VIP check, so a lapsed order is handled once and the
        // event below fires at most once for it.
        prefs.edit().remove("sub").apply()
        if (!bPref.isPremiumVIP) return
        bPref.setPremiumVIP(false)
        EventBus.getDefault().post(PremiumChangeEvent(isVIP = false, isSub = true))
    }
}
