/*
 * Shows the unlock dialog: logs a show event tagged with the source, sets the earn-points layout,
 * and calls load() when the earn-points button is tapped.
 */
package billing

import android.app.Activity
import android.view.View
import com.ss.berries.R
import com.ss.berris.store.WatchAdToApplyDialog

class WatchAdToUnlockDialog(activity: Activity, from: String) :
    WatchAdToApplyDialog(activity, from, "") {
    override fun doShow() {
        EarnPointsAnalystics.log(activity, "f_${from}_show")
        setContentView(R.layout.dialog_earn_point_to_unlock)
        findViewById<View>(com.ss.a2is.eliseo.R.id.btn_earn_points)?.setOnClickListener {
            load()
        }
        show()
    }
}
