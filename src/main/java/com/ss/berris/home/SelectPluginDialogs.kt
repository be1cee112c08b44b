/*
 * Widget pickers built on listDialog over PluginFactory.widgets. pickWidget labels each widget as
 * locked, current or plain and routes a tap to onPick or onLocked. The dialog classes differ in
 * what a pick does: V1 stores the widget in a startup slot, V2 reports it and may show an
 * interstitial, V3 buys locked widgets before storing and reporting them, and the console picker
 * runs the widget at once. Startup slots live in InternalConfigs.startUpItems as a
 * semicolon-separated list of ids.
 */
package com.ss.berris.home

import android.app.Activity
import android.widget.Toast
import billing.BillingConstants
import billing.BillingManager
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.arison.StartPipeEvent
import com.ss.arison.plugins.PluginFactory
import com.ss.arison.plugins.PurchaseUnlockWidgets
import com.ss.berries.R
import com.ss.berris.configs.listDialog
import com.ss.berris.impl.Methods
import com.ss.common.ads.AbsInterstitialAd
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/** Lists PluginFactory's widgets, marking locked ones and [current]; a tap calls onPick or, for a locked one, onLocked. */
private fun pickWidget(activity: Activity, current: Int, onLocked: (Int) -> Unit = {
    Toast.makeText(activity, R.string.config_widget_locked, Toast.LENGTH_SHORT).show()
}, onPick: (Int) -> Unit) {
    // Ids and labels come from the same key list, so a row index maps back to its id.
    val ids = PluginFactory.widgets.keys.toList()
    val labels = ids.map {
        val name = PluginFactory.widgets.getValue(it)
        // A locked widget shows the locked label without the check mark, even when it is the
        // current one.
        if (PluginFactory.isLocked(activity, it)) activity.getString(R.string.config_locked, name)
        else if (it == current) "$name ✓" else name
    }
    listDialog(activity, R.string.config_widgets, labels) {
        if (PluginFactory.isLocked(activity, ids[it])) onLocked(ids[it]) else onPick(ids[it])
    }.show()
}

private fun putInSlot(activity: Activity, slot: Int, id: Int) {
    val configs = InternalConfigs(activity)
    // Empty parts are dropped, so an empty setting yields no slots.
    val items = configs.startUpItems.split(";").filter { it.isNotEmpty() }.toMutableList()
    // A slot past the end appends instead of leaving gaps. With "3;5" and id 7, slot 1 gives "3;7"
    // and slot 4 gives "3;5;7".
    if (slot in items.indices) items[slot] = "$id" else items.add("$id")
    configs.startUpItems = items.joinToString(";")
}

class SelectPluginV1Dialog(private val slot: Int, private val activity: Activity) {
    /**
     * Passing -1 as current means no row gets the check mark.
     */
    fun show() = pickWidget(activity, -1) { putInSlot(activity, slot, it) }
}

class SelectPluginV2Dialog(private val id: Int, private val activity: Activity, private val ad: AbsInterstitialAd?) {
    /**
     * Tapping a locked widget only calls onGoPremium. An unlocked pick is reported first and then
     * followed by the interstitial unless ads are disabled; the ad's show result is ignored.
     */
    fun show(select: (Int, Boolean) -> Unit, onGoPremium: () -> Unit) = pickWidget(activity, id, { onGoPremium() }) {
        select(it, true)
        if (!Methods.isAdsDisabled()) ad?.show {}
    }
}

class SelectPluginV3Dialog(private val slot: Int, private val id: Int, private val activity: Activity,
                           private val billingManager: BillingManager) {
    /** A locked widget is bought (the single in-app item unlocks the widgets), then selected. */
    fun show(select: (Int, Boolean) -> Unit) {
        val pick = { widget: Int ->
            putInSlot(activity, slot, widget)
            select(widget, true)
        }
        pickWidget(activity, id, { widget ->
            billingManager.purchase(activity, BillingConstants.INAPP_SINGLE, BillingConstants.INAPP, object : PurchaseItemCallback {
                override fun onPurchasesUpdated(item: PurchaseItem) {
                    // A completed purchase unlocks all widgets in configs and posts
                    // PurchaseUnlockWidgets before the tapped widget is placed; a cancel leaves
                    // everything unchanged.
                    InternalConfigs(activity).isPluginsLocked = false
                    EventBus.getDefault().post(PurchaseUnlockWidgets())
                    pick(widget)
                }

                override fun onPurchaseCancelled(item: PurchaseItem?, errorCode: Int) {}
            })
        }, pick)
    }
}

/** Picks a widget and shows it in the console now. */
class SelectConsoleWidgetV1Dialog(private val activity: Activity) {
    /**
     * The id becomes a script with an empty argument and is posted as a StartPipeEvent.
     */
    fun show() = pickWidget(activity, -1) { EventBus.getDefault().post(StartPipeEvent(ScriptConvertor.getScript(it, ""))) }
}
