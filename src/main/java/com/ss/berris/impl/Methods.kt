/*
 * Exposes app-wide checks through BerrisApp.app. The premium state from BerrisPreference decides
 * whether ads are disabled, and the version helpers read the installed package's version.
 */
package com.ss.berris.impl

import com.ss.berris.BerrisApp

object Methods {
    fun isPro(): Boolean = BerrisPreference(BerrisApp.app).isPremiumVIP

    fun isAdsDisabled(): Boolean = isPro()

    fun getVersionName(): String = BerrisApp.app.packageManager.getPackageInfo(BerrisApp.app.packageName, 0).versionName ?: ""

    /**
     * For example, version name "1.2" with code 12 gives "1.2_12"; a missing name leaves an empty
     * prefix, giving "_12".
     */
    fun getVersionNameCode(): String = getVersionName() + "_" +
            BerrisApp.app.packageManager.getPackageInfo(BerrisApp.app.packageName, 0).versionCode

    fun isTestVersion(): Boolean = getVersionName().contains("test")
}
