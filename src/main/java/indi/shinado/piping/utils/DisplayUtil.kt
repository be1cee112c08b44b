/*
 * Converts density-independent pixels to pixels: 4dp at density 2.5 gives 10 px.
 */
package indi.shinado.piping.utils

import android.content.Context

object DisplayUtil {
    fun dip2px(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
