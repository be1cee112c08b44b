/*
 * Two logging helpers that write purchase and earn-points events to Logger.d; purchase events are
 * logged as name_event.
 */
package billing

import android.content.Context
import com.ss.common.Logger

object PurchaseAnalystics {
    fun log(context: Context, name: String, event: String) = Logger.d("PurchaseAnalystics", "${name}_$event")
}

object EarnPointsAnalystics {
    fun log(context: Context, event: String) = Logger.d("EarnPointsAnalystics", event)
}
