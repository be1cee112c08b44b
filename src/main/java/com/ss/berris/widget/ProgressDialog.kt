/*
 * Shows the platform's deprecated ProgressDialog with a title and message, and returns it.
 */
package com.ss.berris.widget

import android.app.Dialog
import android.content.Context

object ProgressDialog {
    @Suppress("DEPRECATION")
    fun show(context: Context, title: String, message: String): Dialog = android.app.ProgressDialog.show(context, title, message)
}
