package billing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.provider.Settings
import com.ss.berries.R
import com.ss.berris.store.GoPremiumFreeActivity
import com.ss.berris.store.offer
import indi.shinado.piping.bridge.IConfigBridge

/**
 * Offers unlocking widgets for free, by earning points in the lucky draw or by making this the default
 * home. The dismiss callback hears GO_EARN_POINTS when the lucky draw was opened, otherwise NONE.
 */
class UnlockWidget4FreeDialog(activity: Activity, name: String, method: Int) :
        Dialog(activity, com.ss.views.R.style.MGDialog) {
    /**
     * This stays NONE unless the earn points action ran, and the dismiss callback reads it.
     */
    private var status = IConfigBridge.Status.NONE

    init {
        // This is logged on every construction, e.g. name_free_method_1.
        PurchaseAnalystics.log(activity, name, "free_method_$method")
        // Any method other than METHOD_EARN_POINTS, unknown values included, gets the default home
        // offer.
        if (method == METHOD_EARN_POINTS) offer(R.string.ads_unlock_earn, R.string.ads_earn_points) {
            status = IConfigBridge.Status.GO_EARN_POINTS
            activity.startActivity(Intent(activity, GoPremiumFreeActivity::class.java))
            // The status is set before dismiss so that the dismiss listener sees GO_EARN_POINTS.
            dismiss()
        } else offer(R.string.ads_unlock_home, R.string.ads_set_default) {
            activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            dismiss()
        }
    }

    fun setOnDismissCallback(cb: (IConfigBridge.Status) -> Unit): UnlockWidget4FreeDialog {
        // This replaces any earlier dismiss listener and fires on every dismissal.
        setOnDismissListener { cb(status) }
        return this
    }

    companion object {
        const val METHOD_EARN_POINTS = 1
        const val METHOD_SET_DEFAULT_HOME = 2
    }
}
