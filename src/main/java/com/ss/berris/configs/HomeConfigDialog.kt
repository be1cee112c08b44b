/*
 * Builds list dialogs from a layout and a row template. listDialog turns labels into tappable rows
 * that report their index and then close the dialog. HomeConfigDialog uses it for the config menu
 * and maps the chosen index onto IConfigBridge ids counted from WALLPAPER.
 */
package com.ss.berris.configs

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.ss.berries.R
import indi.shinado.piping.bridge.IConfigBridge

/** A dialog listing [labels]; tapping row i calls onPick(i), then closes it. */
internal fun listDialog(activity: Activity, title: Int, labels: List<String>, onPick: (Int) -> Unit) = Dialog(activity, com.ss.views.R.style.MGDialog).apply {
    setContentView(R.layout.config_menu)
    findViewById<TextView>(R.id.config_title).setText(title)
    val list = findViewById<LinearLayout>(R.id.config_list)
    labels.forEachIndexed { i, label ->
        list.addView(layoutInflater.inflate(R.layout.config_row, list, false).apply {
            (this as TextView).text = label
            setOnClickListener {
                // onPick runs before dismiss, so HomeConfigDialog's choice is already set when its
                // dismiss listener reads it.
                onPick(i)
                dismiss()
            }
        })
    }
}

/** The menu of IConfigBridge entries; onDismiss gets the chosen id, or -1. */
class HomeConfigDialog(private val activity: Activity, private val onDismiss: (Int) -> Unit) {
    fun show() {
        // This stays -1 unless a row is tapped, because the dismiss listener also fires on back
        // presses.
        var chosen = -1
        listDialog(activity, R.string.config_menu, activity.resources.getStringArray(R.array.config_entries).asList()) {
            // Row i maps to WALLPAPER plus i, so the order of entries in the array must follow the
            // order of the ids.
            chosen = IConfigBridge.WALLPAPER + it
        }.apply { setOnDismissListener { onDismiss(chosen) } }.show()
    }
}
