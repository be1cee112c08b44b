/*
 * Hosts Home without the launch helper and runs one second of looper time. It then prints the
 * class name of the terminal activity and, depth first, the text of every visible, non-blank
 * TextView.
 */
package com.ss.berris

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ss.berris.home.Home
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start command: Robolectric hosts Home, and this prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        idle(1000)
        println("== Home (${home.mRemoteActivity?.javaClass?.simpleName} on screen)")
        show(home.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
