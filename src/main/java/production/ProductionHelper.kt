/*
 * Exposes Methods.isPro as isPro, with no logic of its own.
 */
package production

import com.ss.berris.impl.Methods

object ProductionHelper {
    fun isPro(): Boolean = Methods.isPro()
}
