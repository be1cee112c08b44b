package com.ss.berris.analystics

import android.content.Context
import com.ss.common.Logger

/**
 * The analytics service isn't rebuilt: each report is a log line.
 */
object Analystics {
    fun report(context: Context, event: String) = Logger.d("Analystics", event)

    /**
     * The value follows the event as "event: value".
     */
    fun report(context: Context, event: String, value: String) = Logger.d("Analystics", "$event: $value")
}

class UserBehaviorAnalysis(context: Context)
