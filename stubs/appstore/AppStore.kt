// Stand-in for the app-store billing service: a product table with prices; a purchase is paid only when a
// test's own call has recorded it (recordPurchase), otherwise the buyer cancels.
package appstore

object AppStore {
    const val INAPP = "inapp"
    const val SUBS = "subs"
    const val USER_CANCELED = 1

    class Purchase(val sku: String, val orderId: String, val price: String, val type: String)

    private val prices = mapOf("premium_single" to "$1.99", "premium_vip" to "$4.99", "premium_vip_discount" to "$2.99",
            "premium_vip_original" to "$9.99", "premium_monthly" to "$0.99")
    private val paid = HashMap<String, String>()
    private val owned = ArrayList<Purchase>()

    private fun typeOf(sku: String) = if (sku == "premium_monthly") SUBS else INAPP

    fun recordPurchase(sku: String, orderId: String) {
        paid[sku] = orderId
    }

    /** The subscription to [sku] lapses. */
    fun cancelSubscription(sku: String) {
        owned.removeAll { it.sku == sku }
    }

    /** sku to price of the products of [type] among [skus]. */
    fun query(skus: List<String>, type: String) = prices.filter { it.key in skus && typeOf(it.key) == type }

    /** The paid purchase, or null when the buyer cancelled. */
    fun purchase(sku: String, type: String): Purchase? {
        val price = query(listOf(sku), type)[sku] ?: return null
        return Purchase(sku, paid.remove(sku) ?: return null, price, type).also { owned.add(it) }
    }

    fun purchases(type: String) = owned.filter { it.type == type }
}
