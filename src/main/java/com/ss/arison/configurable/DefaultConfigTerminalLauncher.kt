/*
 * Adds a RemoteConfig instance and a premium check that defers to Methods.isPro.
 */
package com.ss.arison.configurable

import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.impl.Methods
import configs.RemoteConfig

abstract class DefaultConfigTerminalLauncher : BaseBerrisLauncher() {
    val remoteConfig = RemoteConfig()

    fun isPremium(): Boolean = Methods.isPro()
}
