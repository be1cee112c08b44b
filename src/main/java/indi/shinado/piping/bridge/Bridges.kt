/*
 * Interfaces through which console code reaches features the app supplies: campaigns and ads,
 * configuration and themes, instant runs, notifications, push display, scripts and the tutorial.
 * Results come back through callbacks rather than return values. Callers pass lambdas for success,
 * failure or clicks, a Boolean, or a Status.
 */
package indi.shinado.piping.bridge

import android.view.View
import android.view.ViewGroup
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent

interface ICampaignBridge {
    fun displayCampaign(parent: ViewGroup, key: String, from: String, type: Int, onSucceed: () -> Unit, onFailed: () -> Unit, onClicked: () -> Unit)
    fun isAdBlocked(): Boolean
}

interface IConfigBridge {
    /**
     * These are section codes for config(i). The config menu lists its rows in this order:
     * ConfigTest's row(SETTINGS - WALLPAPER) opens the settings screen.
     */
    companion object {
        const val WALLPAPER = 1
        const val WIDGET = 2
        const val CONSOLE = 3
        const val TEXT = 4
        const val RESULT = 5
        const val KEYBOARD = 6
        const val COLOR = 7
        const val SETTINGS = 8
        const val POPUP_WINDOW = 9
    }

    /**
     * This outcome goes to the unlock callbacks. AdsTest expects NONE after a watched ad or a free
     * apply, and GO_EARN_POINTS after a return from the earn points screen.
     */
    enum class Status { NONE, AD_DISABLED, GO_EARN_POINTS }

    fun config()
    fun config(i: Int)
    fun store()
    fun redeem(code: String)
    fun isConfigurable(): Boolean
    fun displayThemes(from: String)
    fun displayThemes(from: String, view: View, function: (Boolean) -> Unit)
    /**
     * select receives the chosen plugin's id and a flag. ConfigTest collects ids such as 55 and
     * 57.
     */
    fun selectPlugins(slot: Int, id: Int, select: (Int, Boolean) -> Unit)
    fun rateUs(direct: Boolean, function: (Boolean) -> Unit)
    fun selectKeyboardStyle()
    fun selectColorTemplate(from: String)
    fun selectConsole()
    fun watchAdToUnlock(from: String, preview: String, interstitial: Boolean, function: (Status) -> Unit)
    fun applyForFree(from: String, preview: String, function: (Status) -> Unit)
    fun showFreeMethodDialog(name: String, function: (Status) -> Unit)
}

interface IInstantRun {
    fun updateInstantRuns()
}

interface INotification {
    fun onNotificationStyleChanged(style: Int)
    fun onNotificationEvent(event: NotificationEvent)
    fun onNotificationLifecycleEvent(event: NotificationLifecycleEvent)
}

interface IPushNotification {
    fun displayNotification(title: String, body: String, link: String, action: Int, image: String?, onClick: () -> Unit)
}

interface IScriptExecutor {
    fun execute(script: String)
}

interface ITutorialBridge {
    fun startTutorial(function: (Boolean) -> Unit)
}
