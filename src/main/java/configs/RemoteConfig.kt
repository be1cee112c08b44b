/*
 * Reads typed flags from the "remote_config" SharedPreferences, falling back to built-in defaults.
 * getBoolean and getInt return the stored value, or else the DEFAULTS entry of the matching type,
 * or else false or 0. getString ignores DEFAULTS. The constants name the keys.
 */
package configs

import android.content.Context
import com.ss.berris.BerrisApp

/**
 * Remote flags: a fetch fills the "remote_config" store; an unset key reads its default.
 */
class RemoteConfig {
    companion object {
        const val DISPLAY_ORIGINAL_PRICE = "display_original_price"
        const val DISPLAY_COUNT_DOWN = "display_count_down"
        const val LOGIN_REQUIRED_GO_VIP = "login_required_go_vip"
        const val DISABLE_LOGIN_GO_VIP = "disable_login_go_vip"
        const val HAS_SUBSCRIPTION = "has_subscription"
        /**
         * Also used as the DEFAULTS entry for HAS_SUBSCRIPTION.
         */
        const val DEFAULT_HAS_SUBSCRIPTION = false
        const val GO_PREMIUM_FREE_ENABLED_V2 = "go_premium_free_enabled_v2"
        const val GO_PREMIUM_FREE_COUNT_V2 = "go_premium_free_count_v2"
        const val REWARDED_NOT_ENABLED = "rewarded_not_enabled"
        const val APPLY_THEME_PREVIEW_KEYBOARD_LOCKED = "apply_theme_preview_keyboard_locked"
        const val TUTORIAL_V2 = "tutorial_v2"
        const val TUTORIAL_DEFAULT_HOME = "tutorial_default_home"
        const val AD_ENABLED_HOME_CONFIG = "ad_enabled_home_config"
        const val ALARM_GAP_HOUR = "alarm_gap_hour"
        const val CAMPAIGN_CONFIG = "campaign_config"
        const val CAMPAIGN_EXIT = "campaign_exit"
        const val CAMPAIGN_INTERSTITIAL_GO_PREMIUM = "campaign_interstitial_go_premium"
        const val CAMPAIGN_STORE = "campaign_store"
        const val CAMPAIGN_REWARD_FAILED = "campaign_reward_failed"
        const val CAMPAIGN_BANNER = "campaign_banner"
        const val CAMPAIGN_INTERSTITIAL = "campaign_interstitial"
        const val CHECK_THEMES_TIME_MIN = "check_themes_time_min"
        const val RESTORE_THEME_VIP_CANCELLED = "restore_theme_vip_cancelled"
        const val SELECT_PLUGINS_VERSION = "select_plugins_version"
        const val SELECT_CONSOLE_WIDGET_USE_V2 = "select_console_widget_use_v2"
        const val GO_PREMIUM_FREE_ENABLED = "go_premium_free_enabled"
        const val GO_PREMIUM_FREE_COUNT = "go_premium_free_count"
        const val GET_REWARD_ON_ADS_DISPLAYED = "get_reward_on_ads_displayed"
        const val WATCH_AD_SHOW_AD_ON_DISMISS = "watch_ad_show_ad_on_dismiss"
        const val DISPLAY_SET_DEFAULT_HOME_DIALOG = "display_set_default_home_dialog"
        const val DISPLAY_EARN_POINTS_DIALOG = "display_earn_points_dialog"
        const val WIDGET_FREE_METHOD_MAX = "widget_free_method_max"

        /**
         * Only these keys have defaults. Example: with nothing stored, getInt(ALARM_GAP_HOUR)
         * gives 24, getInt(CAMPAIGN_STORE) gives 0, and getBoolean(GO_PREMIUM_FREE_COUNT) gives
         * false because that key's default is an Int.
         */
        private val DEFAULTS = mapOf<String, Any>(
                DISPLAY_ORIGINAL_PRICE to true,
                DISPLAY_COUNT_DOWN to true,
                HAS_SUBSCRIPTION to DEFAULT_HAS_SUBSCRIPTION,
                GO_PREMIUM_FREE_COUNT_V2 to 3,
                GO_PREMIUM_FREE_COUNT to 3,
                ALARM_GAP_HOUR to 24,
                CHECK_THEMES_TIME_MIN to 60,
                SELECT_PLUGINS_VERSION to 1,
                WIDGET_FREE_METHOD_MAX to 3)
    }

    /**
     * Without a context it reads through BerrisApp.app, so the getters that take no context need
     * the application object to exist.
     */
    private fun store(context: Context = BerrisApp.app) = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = store().getBoolean(key, DEFAULTS[key] as? Boolean ?: false)

    /**
     * This overload reads through the given context and uses the caller's default, ignoring
     * DEFAULTS.
     */
    fun getBoolean(context: Context, key: String, default: Boolean): Boolean = store(context).getBoolean(key, default)

    /**
     * As with any SharedPreferences read, a key stored with another type makes the getter throw
     * ClassCastException.
     */
    fun getInt(key: String): Int = store().getInt(key, DEFAULTS[key] as? Int ?: 0)

    /**
     * A stored string is returned as it is, and an unset key gives an empty string, never null.
     */
    fun getString(key: String): String = store().getString(key, null) ?: ""
}
