/*
 * A TextView that types its text out, adding one character every 40 ms, and then runs a callback.
 */
package com.ss.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.TextView

class CodingTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private val main = Handler(Looper.getMainLooper())

    fun setTextAutoTyping(text: String, onDone: () -> Unit) {
        // Cancels the pending steps and callback of an earlier call. For "abc", the prefixes
        // appear at 40, 80 and 120 ms, and onDone follows at 120 ms.
        main.removeCallbacksAndMessages(null)
        for (n in 1..text.length) main.postDelayed({ setText(text.take(n)) }, 40L * n)
        main.postDelayed(onDone, 40L * text.length)
    }
}
