/*
 * homeStatus is 1 when the HOME intent resolves to this app's package, and 0 otherwise, including
 * when nothing resolves.
 */
package com.ss.berris.helper

import android.app.Activity
import android.content.Intent

class LaunchHelper(private val activity: Activity) {
    val homeStatus: Int
        get() {
            val info = activity.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            return if (info?.activityInfo?.packageName == activity.packageName) 1 else 0
        }
}
