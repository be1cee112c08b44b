/*
 * Records a tutorial event only as a debug log entry.
 */
package com.ss.berris.tutorial

import android.content.Context
import com.ss.common.Logger

object TutorialLog {
    fun log(context: Context, event: String) = Logger.d("TutorialLog", event)
}
