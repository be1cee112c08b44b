/*
 * Small helpers: check an order ID's format, make a dialog's btn_more view dismiss the dialog, and
 * build a store page address from a package name.
 */
package dimension

import android.app.Dialog
import android.content.Context
import android.view.View

object FlavorHelper {
    /**
     * An example match is GPA.1234-5678-9012-34567, and an optional suffix such as ..0 may follow.
     */
    private val ORDER_ID = Regex("GPA\\.\\d{4}-\\d{4}-\\d{4}-\\d{5}(\\.\\.\\d+)?")

    fun isOrderValid(orderId: String): Boolean = ORDER_ID.matches(orderId)

    fun setupVIPDialog(dialog: Dialog) {
        dialog.findViewById<View>(com.ss.a2is.eliseo.R.id.btn_more)?.setOnClickListener { dialog.dismiss() }
    }

    fun getAPKUrl(context: Context, packageName: String): String =
            "https://play.google.com/store/apps/details?id=$packageName"
}
