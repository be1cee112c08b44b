/*
 * Reads the default theme from the remote config, where an empty value gives null, and reads the
 * unlocked theme from InternalConfigs.
 */
package com.ss.berris.themes

import android.content.Context
import configs.RemoteConfig
import indi.shinado.piping.config.InternalConfigs

object ThemeHelper {
    fun getDefaultTheme(context: Context): String? = RemoteConfig().getString("default_theme").ifEmpty { null }

    fun getUnlockedTheme(context: Context): String? = InternalConfigs(context).unlockedTheme
}
