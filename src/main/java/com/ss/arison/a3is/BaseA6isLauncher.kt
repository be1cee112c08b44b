/*
 * Helpers for launchers built on the theme preview launcher, working through the host that and
 * configurations: home and input method state, first-use widget locking, the free unlock, tutorial
 * logging and opening the home settings.
 */
package com.ss.arison.a3is

import android.content.Intent
import android.provider.Settings
import com.ss.arison.multiple.BaseThemePreviewLauncher
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.tutorial.TutorialLog

abstract class BaseA6isLauncher : BaseThemePreviewLauncher() {
    /** Another launcher of this family is installed. */
    val hasAnotherAris: Boolean
        get() = that.packageManager.queryIntentActivities(Intent("com.ss.aris.start"), 0)
                .any { it.activityInfo.packageName != that.packageName }

    val isDefaultHomeSet: Boolean
        get() = LaunchHelper(that).homeStatus == 1

    val defaultInputMethod: Int
        get() = configurations.inputMethod

    /** Locks the premium widgets once, for a new user; a later purchase's unlock stays. */
    fun lockPlugins() {
        if (configurations.isFirstTimeUsing("lock_plugins")) configurations.setPluginsLocked(true)
    }

    fun unlockAllWidgets() = BerrisPreference(that).setUnlockWidget4Free()

    /**
     * E.g. event "setHome" with value "menu" is logged as "setHome_menu".
     */
    fun logTutorial(event: String, value: String) = TutorialLog.log(that, "${event}_$value")

    /**
     * then runs right after the settings screen is started, not after the user comes back.
     */
    fun goSetDefaultHomeApp(from: String, then: () -> Unit) {
        logTutorial("setHome", from)
        that.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        then()
    }
}
