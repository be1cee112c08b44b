/*
 * Shows a single checkbox bound to the floating-window flag in InternalConfigs. Each show builds a
 * fresh dialog, checked from the stored value, and every toggle writes the flag at once with no
 * apply step.
 */
package com.ss.berris.tutorial

import android.app.Activity
import android.app.Dialog
import android.widget.CheckBox
import com.ss.berries.R
import indi.shinado.piping.config.InternalConfigs

/** The terminal's popup-window setting: whether the floating window slot shows before an execution. */
class ConfigPopupWindowDialog(private val activity: Activity, remote: Activity) {
    fun show() = Dialog(activity, com.ss.views.R.style.MGDialog).apply {
        val configs = InternalConfigs(activity)
        setContentView(CheckBox(activity).apply {
            setText(R.string.config_popup_window)
            setPadding(40, 40, 40, 40)
            isChecked = configs.isFloatingWindowEnabled
            setOnCheckedChangeListener { _, checked -> configs.isFloatingWindowEnabled = checked }
        })
    }.show()
}
