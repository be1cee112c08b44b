/*
 * Offers the newest stored theme that passes isValid and applies it with method "free" when
 * accepted; if no theme is valid, only an OK message is offered.
 */
package com.usethisname

import android.app.Activity
import android.app.Dialog
import com.activeandroid.query.Select
import com.ss.berries.R
import com.ss.berris.analystics.Analystics
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.store.offer
import com.ss.berris.themes.Theme2

/** Offers the newest saved theme for free today; applying it restarts Home with the theme. */
class ApplyDailyFreeThemeDialog(activity: Activity, from: String) :
        Dialog(activity, com.ss.views.R.style.MGDialog) {
    init {
        // The report happens on construction, even if the dialog is never shown.
        Analystics.report(activity, "daily_free_theme", from)
        val theme = Select().from(Theme2::class.java).orderBy("lastUpdateTime DESC").execute<Theme2>()
                .firstOrNull { it.isValid }
        if (theme == null) offer(R.string.ads_no_free_theme, android.R.string.ok) { dismiss() }
        else offer(R.string.ads_free_theme, R.string.ads_apply) {
            dismiss()
            ApplyThemeHelper.applyTheme(activity, theme.theme, "free")
        }
    }
}
