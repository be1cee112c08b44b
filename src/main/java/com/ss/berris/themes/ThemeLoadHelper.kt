/*
 * Records a theme load only as a debug log entry "load_<from>".
 */
package com.ss.berris.themes

import android.content.Context
import com.ss.common.Logger

object ThemeLoadHelper {
    fun report(context: Context, from: String) = Logger.d("ThemeLoadHelper", "load_$from")
}
