package com.ss.berris

import android.app.Activity
import android.os.Bundle

/**
 * ConfigurationFragment shows this bundle's "pkg" value as its title.
 */
class ConfigUtils {
    /** The settings screen's arguments: the terminal's package. */
    fun getBundle(activity: Activity, remote: Activity, pluginPkg: String) = Bundle().apply { putString("pkg", pluginPkg) }
}
