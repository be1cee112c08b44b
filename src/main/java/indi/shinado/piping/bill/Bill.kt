/*
 * Contracts for in-app billing. Callers query SKU prices by type through a callback, start a
 * purchase whose result or cancellation code arrives through PurchaseItemCallback, and pass pause
 * and resume on to the manager.
 */
package indi.shinado.piping.bill

import android.app.Activity

interface IBillManager {
    fun querySkuDetails(skus: List<String>, type: String, cb: (List<SkuItem>?) -> Unit)
    fun purchase(activity: Activity, sku: String, type: String, callback: PurchaseItemCallback)
    fun onPause()
    fun onResume()
}

interface PurchaseItemCallback {
    fun onPurchasesUpdated(item: PurchaseItem)
    fun onPurchaseCancelled(item: PurchaseItem?, errorCode: Int)
}

class PurchaseItem(val orderId: String, val skuId: String, val price: String) {
    companion object {
        const val CODE_SUCCEED = 0
        const val ERROR_CODE_INVALID_ID = -201
    }
}

class SkuItem(val sku: String, val price: String)
