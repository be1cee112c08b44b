/*
 * Hosts a remote activity (mRemoteActivity) and acts as the bridge it calls into for
 * configuration, campaigns and tutorials, while adding theme, premium, rating and wallpaper flows
 * on top of BaseInterstitialHome. Most settings travel as EventBus events: dialogs and helpers
 * post them, and the @Subscribe methods here pass each one to mRemoteActivity only when it
 * implements the matching interface, so an unsupported setting is silently dropped. onCreate must
 * set bPref and ubAnalysis before super.onCreate, and onResume runs the throttled theme check,
 * then any held callback, then the rate-us reward. Color previews share colorTemplate and
 * keyboardStyle between selectColorTemplate, previewColor and selectColor, and onResumeHold and
 * waitForAdDisplayed each hold one deferred callback that runs once.
 */
package com.ss.berris.home

import android.app.Activity
import android.app.Dialog
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import billing.BillingConstants
import billing.BillingManager
import billing.EarnPointsAnalystics
import billing.PurchaseAnalystics
import billing.UnlockWidget4FreeDialog
import billing.WatchAdToUnlockDialog

import com.activeandroid.query.Select
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import indi.shinado.piping.utils.DisplayUtil
import com.flask.colorpicker.ColorPickerView
import com.shinado.piping.keyboard.KeyboardStyle
import com.ss.aris.KeyboardTheme
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.aris.open.pipes.MarketingHelper
import com.ss.aris.open.pipes.impl.ScriptConvertor
import com.ss.aris.open.pipes.pri.PRI
import com.ss.arison.configs.HasNewThemeEvent
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.arison.configs.TextSizeChangeEvent
import com.ss.arison.configs.ThemeAppliedEvent
import com.ss.arison.configs.WallpaperSelectedEvent
import com.ss.arison.plugins.PurchaseUnlockWidgets
import com.ss.berries.R
import com.ss.berris.BaseBerrisLauncher
import com.ss.berris.ConfigUtils
import com.ss.berris.IContact
import com.ss.berris.IKeyboard
import com.ss.berris.IKeyboardV24
import com.ss.berris.IKeyboardV26
import com.ss.berris.IPremium
import com.ss.berris.ISystemWallpaper
import com.ss.berris.ITexture
import com.ss.berris.ITextureSize
import com.ss.berris.IWallpaper
import com.ss.berris.LongClickable
import com.ss.berris.StartInterstitialEvent
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.accounts.RedeemPremiumHelper
import com.ss.berris.ads.AdType
import com.ss.berris.ads.BaseInterstitialHome
import com.ss.berris.analystics.Analystics
import com.ss.berris.analystics.UserBehaviorAnalysis
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.billings.WidgetUnlockEvent
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.configs.ColorTemplateFactory
import com.ss.berris.configs.ConfigTemplate
import com.ss.berris.configs.ConfigurationFragment
import com.ss.berris.configs.FeedStyleChangeEvent
import com.ss.berris.configs.HomeConfigDialog
import com.ss.berris.configs.StartConfigEvent
import com.ss.berris.configs.contacts.DisableContactEvent
import com.ss.berris.configs.contacts.EnableContactEvent
import com.ss.berris.configs.keyboard.DisplaySymbolChangeEvent
import com.ss.berris.configs.keyboard.KeyboardBackgroundColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardButtonColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardHeightSetEvent
import com.ss.berris.configs.keyboard.KeyboardSoundEffectEnableEvent
import com.ss.berris.configs.keyboard.KeyboardStyleSetEvent
import com.ss.berris.configs.keyboard.KeyboardTextColorSetEvent
import com.ss.berris.configs.keyboard.KeyboardVibrationSetEvent
import com.ss.berris.helper.LaunchHelper
import com.ss.berris.helper.WebsiteUtil
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.market.Campaign
import com.ss.berris.market.CampaignHelper
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.store.ApplyForFreeDialog
import com.ss.berris.store.GoPremiumFreeDialog
import com.ss.berris.store.WatchAdToApplyDialog
import com.ss.berris.themes.ResetEvent
import com.ss.berris.themes.Theme2
import com.ss.berris.themes.ThemeLoadHelper
import com.ss.berris.themes.ThemeStore2Fragment
import com.ss.berris.tutorial.ConfigPopupWindowDialog
import com.ss.berris.tutorial.TutorialLog
import com.ss.berris.tutorial.TutorialResultsViewDialog
import com.ss.berris.tutorial.TutorialSelectColorDialog
import com.ss.berris.tutorial.TutorialSelectConsoleDialog
import com.ss.berris.tutorial.TutorialSelectKeyboardDialog
import com.ss.berris.tutorial.TutorialSelectWidgetsDialog
import com.ss.berris.tutorial.TutorialTextAppearanceDialog
import com.ss.berris.widget.ProgressDialog
import com.ss.common.Logger
import com.ss.common.WrapImageLoader
import com.usethisname.ApplyDailyFreeThemeDialog

import configs.RemoteConfig

import dimension.FlavorHelper

import fcm.FcmPayload
import fcm.FirebaseMessageHandleActivity
import fcm.PushNotificationEvent

import indi.shinado.piping.account.LoginRequestEvent
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bridge.ICampaignBridge
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.bridge.IInstantRun
import indi.shinado.piping.bridge.INotification
import indi.shinado.piping.bridge.IPushNotification
import indi.shinado.piping.bridge.IScriptExecutor
import indi.shinado.piping.bridge.ITutorialBridge
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.feed.NotificationEvent
import indi.shinado.piping.feed.NotificationLifecycleEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunChangeEvent
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.SaasFactory

import java.util.Date
import java.util.HashSet

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements IConfigBridge, ICampaignBridge and ITutorialBridge. The remote activity, its dialogs
 * and the helpers reach the config, campaign and tutorial entry points through these interfaces.
 */
class Home : BaseInterstitialHome(), IConfigBridge, ICampaignBridge, ITutorialBridge {

    /**
     * Running click total from the tutorial dialogs. A TUTORIAL intent sets it from "extraValues",
     * and doStartTutorial and continueTutorial add each step's count to it.
     */
    var click = 0

    /**
     * The template most recently previewed in the color dialog. selectColorTemplate resets it to
     * null, so a non-null value on dismiss means something was previewed but not yet saved.
     */
    private var colorTemplate: ConfigTemplate? = null

    /**
     * Assigned in onCreate before super.onCreate runs.
     */
    lateinit var ubAnalysis: UserBehaviorAnalysis

    /**
     * When ads are disabled, this opens the full ConfigurationFragment directly. Otherwise it
     * shows the HomeConfigDialog menu. mRemoteActivity!! throws if the remote activity has not
     * been created yet.
     */
    override fun config() {
        if (Methods.isAdsDisabled()) {
            ConfigurationFragment.start(this, ConfigUtils().getBundle(this, mRemoteActivity!!, pluginPkg ?: ""))
            return
        }


        // The dialog reports -1 when it is closed without a choice. Any other value is a section
        // id, which is passed on to config(Int).
        val function: (Int) -> Unit = {
            log("HomeConfigDialog dismiss->$it")
            if (it == -1) {//close
                // Closing the menu shows an ad only when the remote flag AD_ENABLED_HOME_CONFIG is
                // on.
                if(remoteConfig.getBoolean(RemoteConfig.AD_ENABLED_HOME_CONFIG))
                    displayAd(AdType.GO_PREMIUM_DIALOG)
            } else {
                config(it)
            }
        }
        // If show() throws, the exception is swallowed, so no dialog appears and the callback
        // never runs.
        try {
            HomeConfigDialog(this, function).show()
        } catch (e: Exception) {
        }

    }

    override fun store() {
        // A null pluginPkg becomes an empty string before it reaches the store screen.
        ThemeStore2Fragment.start(this, pluginPkg ?: "")
    }

    override fun onPause() {
        super.onPause()

        // The billing manager is paused and resumed together with the activity.
        billingManager.onPause()
    }

    override fun onResume() {
        super.onResume()

        billingManager.onResume()

        // Contacts the server only when enough minutes have passed since the last check (see
        // preloadThemes).
        preloadThemes()

        // Runs the held callback and then replaces it with a no-op, so it fires on one resume
        // only. showFreeMethodDialog fills it when the user leaves to earn points, so the result
        // arrives on return.
        onResumeHold()
        onResumeHold = {}

        // rateUs sets goingToRateUs before opening the store page. The first resume after that
        // grants premium once and clears the flag.
        if (goingToRateUs) {
            goingToRateUs = false

            becomePremiumByRatingUs()
        }
        reportAppliedThemesCount()
    }

    private fun reportAppliedThemesCount() {

        // The last report time is stored under the same key that configurations uses for campaign
        // display times.
        val last = configurations.getCampaignLastDisplayTime("report_applied_themes_count")

        // 1 * 60 * 60 * 1000 = 3,600,000 ms, so the report is sent at most once an hour. A resume
        // 40 minutes after the last report sends nothing.
        if (System.currentTimeMillis() - last >= 1 * 60 * 60 * 1000) {
            // The time is stamped before reporting, so a later resume inside the hour is skipped
            // even if the report never arrives.
            configurations.updateCampaignLastDisplayTime("report_applied_themes_count")
            // The event name packs the version and the count, in the form
            // "APCount_<versionNameCode>_<appliedThemesCount>".
            Analystics.report(this, "APCount_" + Methods.getVersionNameCode() + "_" + configurations.appliedThemesCount)
        }
    }

    /**
     * Set only by rateUs and cleared in onResume.
     */
    private var goingToRateUs = false

    /**
     * Returns at once for users who are already VIP, so the grant and its dialog happen at most
     * once. Otherwise it saves VIP to preferences, announces the change on EventBus and shows a
     * confirmation dialog.
     */
    private fun becomePremiumByRatingUs() {
        if (bPref.isPremiumVIP()) return
        bPref.setPremiumVIP(true)
        EventBus.getDefault().post(PremiumChangeEvent(true))

        val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_become_premium)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * True when the last checked intent carried a non-zero "flag" or "action" extra.
     */
    private var hasFlag = false

    /**
     * bPref and ubAnalysis are set first so they are ready for anything that reads them during
     * super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        bPref = BerrisPreference(this)
        ubAnalysis = UserBehaviorAnalysis(this)
        super.onCreate(savedInstanceState)


        // Warms the image cache for campaign banners so they appear without delay later.
        preloadCampaigns()

        // The launch intent may carry an action or a push flag that opens a flow right away.
        checkFlags(intent)


    }

    /**
     * Gives an intent delivered to the running activity the same handling as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        checkFlags(intent)


    }

    /**
     * Missing extras read as 0. A matching "action" takes precedence, and "flag" is looked at only
     * when the action is neither APPLY_THEME nor TUTORIAL. For example, action 0 with flag
     * ACTION_THEMES opens the theme dialog tagged "push3". With neither matching, a non-VIP user
     * may get the daily free theme offer tagged "home".
     */
    private fun checkFlags(intent: Intent) {
        val flag = intent.getIntExtra("flag", 0)
        val action = intent.getIntExtra("action", 0)
        val themeId = intent.getIntExtra("themeId", 0)
        log("check action: $flag, $action, $themeId")

        hasFlag = flag != 0 || action != 0

        when (action) {
            RestartEvent.ACTION_APPLY_THEME -> {
                val preview = intent.getStringExtra("preview")
                // A missing method defaults to "free" and a missing preview to an empty string.
                val method = intent.getStringExtra("method") ?: "free"
                onThemeApplied(ThemeAppliedEvent(method, preview ?: ""))
            }
            RestartEvent.TUTORIAL -> {
                try {
                    // A non-numeric "extraValues" throws, the exception is swallowed, and click
                    // keeps its old value. A missing value sets click to 0.
                    click = intent.getStringExtra("extraValues")?.toInt() ?: 0
                } catch (e: Exception) {
                }

                // Restarts the tutorial at the text-appearance step, after the widget and console
                // steps handled by doStartTutorial.
                continueTutorial(false)
            }
            else -> when (flag) {
                FcmPayload.ACTION_UNLOCK -> goUnlock()
                FcmPayload.ACTION_THEMES -> displayThemes("push3")
                FcmPayload.ACTION_NEW_THEME2_HOT_FIX ->  displayThemes("push7")
                FcmPayload.ACTION_MEMORY -> displayWidget(54)
                // A push to apply a theme without a themeId does nothing.
                FcmPayload.ACTION_APPLY_THEME -> if (themeId != 0) tryDisplayFreeTheme("push")
                else ->
                    if (!isVIP())
                        tryDisplayFreeTheme("home")

            }
        }
    }

    /**
     * The gap comes from remote config in hours and is converted to milliseconds. count is the
     * number of whole gaps since the last push was received, or -1 if none was recorded. For
     * example, with a 24-hour gap and a push 50 hours ago, count is 2, and the dialog shows only
     * if "display_free_theme2" is being checked for the first time. That limits it to once per
     * window. A "push" source always shows it.
     */
    private fun tryDisplayFreeTheme(from : String) {

        val gap = RemoteConfig().getInt(RemoteConfig.ALARM_GAP_HOUR) * 60 * 60 * 1000L

        val pushTime = bPref.getReceivePushTime()
        val count = if (pushTime == 0L) -1 else ((System.currentTimeMillis() - pushTime) / gap).toInt()
        log("tryDisplayFreeTheme -> " + count)
        if (from == "push" || (count >= 0 && configurations.isFirstTimeUsing("display_free_theme" + count))) {


            ApplyDailyFreeThemeDialog(this, from).show()
        }
    }

    /**
     * Kept so onDestroy can end the redemption that is in progress.
     */
    private var redeemPremiumHelper : RedeemPremiumHelper? = null

    override fun redeem(code: String) {
        // Each call replaces the stored helper with a new one that has already started redeeming
        // the code.
        redeemPremiumHelper = RedeemPremiumHelper(this).also { it.redeem(code) }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Safe call: nothing runs if no code was ever redeemed.
        redeemPremiumHelper?.end()
    }

    /**
     * Turns widget number k into a script with ScriptConvertor and runs it on the remote activity.
     * Nothing happens if the remote activity does not implement IScriptExecutor.
     */
    private fun displayWidget(k: Int) {
        val target = mRemoteActivity

        if (target is IScriptExecutor) {
            log("executing..." + k)
            val analyticsString = ""

            target.execute(ScriptConvertor.getScript(k, analyticsString))
        }

    }

    private fun goUnlock() {
        // Set before the dialog opens, so returning from the ad does not trigger another resume
        // ad.
        shouldBlockAdOnResume = true
        // On completion, the widget unlock is saved and WidgetUnlockEvent tells listeners. The
        // callback's argument is ignored.
        WatchAdToUnlockDialog(this, "unlock")
                .doShow { _ ->
                    bPref.setUnlockWidget4Free()
                    EventBus.getDefault().post(WidgetUnlockEvent())
                }
    }

    override fun isAdBlocked(): Boolean {
        return bPref.isAdBlocked()
    }

    override fun isConfigurable(): Boolean {
        return bPref.isConfigurable()
    }

    /**
     * If campaignHelper is still null, this tries once more after 1000 ms on the current thread's
     * Handler and calls onFailed if it is still null then. retry is one shared field that the
     * shown code never clears, so after one retry, any later call that finds the helper null fails
     * at once.
     */
    override fun displayCampaign(parent: ViewGroup, key: String, from: String, type: Int, onSucceed: () -> Unit, onFailed: () -> Unit, onClicked: () -> Unit) {

        if (campaignHelper == null) {
            log("CampaignHelper is null, retry = " + retry)
            if (!retry) {
                retry = true

                Handler().postDelayed({
                    displayCampaign(parent, key, from, type, onSucceed, onFailed, onClicked)
                }, 1000)
            } else {
                onFailed()
            }
        } else {
            // The helper's argument order is (activity, key, parent, type, from, ...), which
            // differs from this method's parameter order.
            campaignHelper!!.displayCampaign(this, key, parent, type, from, onSucceed, onFailed, onClicked)
        }
    }

    private var retry = false


    /**
     * Lists the installed activities that answer the "com.ss.aris.start" action in the default
     * category. The list may be empty.
     */
    private fun getAllThemes(): List<ResolveInfo> {
        val intent = Intent("com.ss.aris.start")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        return this.packageManager.queryIntentActivities(intent, 0)
    }

    /**
     * Checked in order: VIP premium gets a plain welcome-back dialog. Any other user is sent to
     * login, with a discount message for premium users and a different message for everyone else.
     */
    private fun displayWelcomeBackDialog(user: UserInfo) {
        if (user.isVIPPremium) {//welcome back
            displayWelcomeBack(R.string.welcome_back_vip)
        } else if (user.isPremium) {
            displayWelcomeBackPremium(user, R.string.promotion_go_premium_msg_discount)
        } else {
            displayWelcomeBackPremium(user, R.string.welcome_back_nill)
        }
    }

    /**
     * content is a string resource id, set on the promotion text after the dialog is shown.
     */
    private fun displayWelcomeBack(content: Int) {
        val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_welcome_back)
        dialog.show()
        dialog.findViewById<TextView>(R.id.purchase_msg_promotion).setText(content)
        dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener {
            dialog.dismiss()
        }

    }

    /**
     * Opens LoginActivity with a fixed title resource and the given message resource.
     */
    private fun displayWelcomeBackPremium(user: UserInfo, content: Int) {
        LoginActivity.start(this, R.string.login_to_access_your_premiumship, content)
    }


    /**
     * Preloads banners for seven campaign keys. Each key may hold several campaigns.
     */
    private fun preloadCampaigns() {
        preloadCampaign(RemoteConfig.CAMPAIGN_CONFIG)
        preloadCampaign(RemoteConfig.CAMPAIGN_EXIT)
        preloadCampaign(RemoteConfig.CAMPAIGN_INTERSTITIAL_GO_PREMIUM)
        preloadCampaign(RemoteConfig.CAMPAIGN_STORE)
        preloadCampaign(RemoteConfig.CAMPAIGN_REWARD_FAILED)
        preloadCampaign(RemoteConfig.CAMPAIGN_BANNER)
        preloadCampaign(RemoteConfig.CAMPAIGN_INTERSTITIAL)
    }

    /**
     * Remembers every banner URL already requested by this activity instance. It is never cleared,
     * so each URL is fetched at most once per instance, even after a failed load.
     */
    private val preloadingSet = HashSet<String>()

    private fun preloadCampaign(key: String) {
        val cs = Campaign.getInstances(this, key)

        for (cp in cs) {
            // Only http or https banners are fetched, and any other banner value is skipped. The
            // set check stops two keys that share a banner from loading it twice.
            if ((cp.banner.startsWith("https://") || cp.banner.startsWith("http://")) && !preloadingSet.contains(cp.banner)) {
                preloadingSet.add(cp.banner)
                log("preloading: $key -> ${cp.banner}")
                // The result is only logged. Failures are ignored because the load only fills the
                // cache.
                WrapImageLoader.getInstance().loadImage(cp.banner, object : WrapImageLoader.OnImageLoadCallback {
                    override fun onImageLoaded(bm: Bitmap) {
                        log("preloaded: ${cp.banner}")
                    }

                    override fun onFailed() {

                    }

                })
            }
        }
    }

    private fun preloadThemes() {


        // Minutes since the last successful server check. For example, a check 90 minutes ago with
        // a minimum of 120 returns early.
        val checkGap = (System.currentTimeMillis() - bPref.getLastThemesCheckTime()) / 1000 / 60
        val minCheckGap = remoteConfig.getInt(RemoteConfig.CHECK_THEMES_TIME_MIN)
        //check enough
        log("preload: $checkGap, $minCheckGap")
        if (checkGap < minCheckGap) {
            log("do not preload themes")
            return
        }
        val t = System.currentTimeMillis()
        // Local themes updated before now, newest first. The newest row sets the lower bound for
        // the server query.
        val localList: List<Theme2> = Select().from(Theme2::class.java).where("lastUpdateTime < ?", t).orderBy("lastUpdateTime DESC").execute()

        // With no local themes, the bound is the epoch, so every server theme is fetched.
        val desire = if (localList.isEmpty()) Date(0) else Date(localList[0].updateTime)

        log("preload themes: $desire")


        // Records an analytics event before the query starts.
        ThemeLoadHelper.report(this, "home")
        SaasFactory.getThemes(this)
                .greaterThan("updatedAt", desire)
                .orderByDescending("updatedAt")
                .find(object : IFoundCallback {
                    override fun found(list: List<ISObject>?) {
                        // The check time is stamped on every answer, even an empty one, so the
                        // next check waits the full minimum. A failed query leaves the time alone,
                        // so the next resume tries again.
                        bPref.updateLastThemesCheckTime()
                        if (list == null || list.isEmpty()) {
                            log("found zero")
                            return
                        }
                        log("found ${list.size}")
                        var firstTheme: Theme2? = null
                        var names = ""

                        // The server list is newest first, so the first valid theme is the newest
                        // one. Invalid themes are neither saved nor listed.
                        for (l in list) {
                            val theme = Theme2(l)
                            log("found: ${theme.sId}")

                            //verify
                            if (theme.isValid) {
                                if (firstTheme == null) firstTheme = theme
                                theme.save()
                                // Builds a semicolon-terminated id list, for example "a;b;".
                                names += theme.sId + ";"
                            }
                        }
                        log("has new themes")

                        // On the very first fetch (no local themes), nothing is flagged as new, so
                        // the whole catalogue is not marked as new.
                        if (localList.size != 0)
                            configurations.addNewThemes(names)

                        // Only the newest valid theme is announced. If none were valid, no event
                        // is posted.
                        if (firstTheme != null) {
                            configurations.setHasNewThemes(firstTheme.previewUrl)
                            EventBus.getDefault().post(HasNewThemeEvent(firstTheme.serverId, firstTheme.previewUrl))
                        }
                    }

                    override fun onFailed(msg: String?) {

                    }
                })
    }

    /**
     * Runs only for a subscription that is no longer VIP. It shows a cancellation dialog whose
     * button opens a support email with a fixed subject.
     */
    @Subscribe
    fun onPremiumChanged(event: PremiumChangeEvent) {
        if (!event.isVIP && event.isSub) {
            val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
            dialog.setContentView(R.layout.dialog_vip_cancelled)
            dialog.show()
            dialog.findViewById<View>(R.id.btn_contact_support).setOnClickListener {
                WebsiteUtil.sendEmail(this,
                        "support@mail.example",
                        "Premium has been cancelled",
                        "")
                dialog.dismiss()
            }

            // When the remote flag is on, dismissing the dialog reapplies the theme saved in
            // configurations.restoredTheme.
            if (remoteConfig.getBoolean(RemoteConfig.RESTORE_THEME_VIP_CANCELLED)) {
                dialog.setOnDismissListener {
                    val restoredTheme = configurations.restoredTheme
                    ApplyThemeHelper.applyTheme(this, restoredTheme, "")
                }
            }
        }
    }

    /**
     * Saves one "Purchases" record describing the purchase. A null user id and a null original
     * value are stored as empty strings. runnable gets true on success and false on failure, and
     * does nothing by default.
     */
    private fun updatePurchaseRecord(item: PurchaseItem, states: Int, user: UserInfo, runnable: (Boolean) -> Unit = {}) {
        val obj = LeanCloudObject()
        obj.setName("Purchases")

        obj.put("uId", user.id ?: "")
        obj.put("sku", item.skuId)
        obj.put("price", item.price)
        obj.put("states", states)
        obj.put("version", Methods.getVersionName())
        obj.put("packageName", packageName)
        obj.put("orderId", item.orderId)
        obj.put("original", bPref.getOriginal() ?: "")

        log("update purchase: ${user.id}, ${item.skuId}")

        obj.save(object : ISucceedCallback {
            override fun onFail(msg: String?) {
                runnable(false)
            }

            override fun onSucceed(key: String?) {
                runnable(true)
            }
        })

    }

    /**
     * Single in-app purchases skip everything here: no progress dialog and no write. For other
     * SKUs it sets isVIP on the user's "Users" object and retries on failure with retry + 1.
     */
    private fun updateVIPStates(item: PurchaseItem, user: UserInfo, retry: Int = 0) {
        val pDialog: Dialog? = if (item.skuId == BillingConstants.INAPP_SINGLE) null else ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.writing_purchase_information))

        if (item.skuId != BillingConstants.INAPP_SINGLE) {
            val obj = LeanCloudObject()
            obj.setName("Users")
            obj.setObjectId(user.id)

            obj.put("isVIP", true)
            obj.save(object : ISucceedCallback {
                override fun onFail(msg: String?) {
                    log("update purchase failed")
                    pDialog?.dismiss()
                    // Attempts run with retry 0 through 5. When the attempt with retry 5 fails,
                    // maxRetryReached(5) is true, so there are six writes at most before the error
                    // dialog.
                    if (!maxRetryReached(user.packageName, retry)) {
                        updateVIPStates(item, user, retry + 1)
                        // The toast is shown after the next attempt has started and shows the
                        // number of the attempt that failed, starting at 0.
                        Toast.makeText(this@Home, getString(R.string.retry_on_failure_to_write_purchase_info, retry), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onSucceed(key: String?) {
                    pDialog?.dismiss()
                    displayVIPDialog(user.packageName)
                }

            })
        }
    }

    /**
     * The "more" button is looked up with a safe call, so a layout without it just has no action.
     * The button opens this app's theme store and closes the dialog.
     */
    private fun displayVIPDialog(name: String) {
        PurchaseAnalystics.log(this, name, "displayVIPDialog")
        val dialog = Dialog(this@Home, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_became_vip)
        dialog.show()
        dialog.findViewById<View>(com.ss.a2is.eliseo.R.id.btn_more)?.setOnClickListener {
            ThemeStore2Fragment.start(this@Home, packageName)
            dialog.dismiss()
        }
    }

    /**
     * Attempt number at which writing the VIP state stops and the error dialog appears.
     */
    private val MAX_RETRY = 5

    /**
     * Returns false while retry is below MAX_RETRY. At the limit it logs the event, shows an error
     * dialog whose button opens an email chooser, and returns true so the caller stops retrying.
     */
    private fun maxRetryReached(packageName: String, retry : Int): Boolean {
        if (retry >= MAX_RETRY) {
            PurchaseAnalystics.log(this@Home, packageName, "purchaseVIPMaxRetry")

            AlertDialog.Builder(this, com.ss.views.R.style.Base_Theme_AppCompat_Dialog)
                    .setTitle(R.string.failed)
                    .setMessage(R.string.failed_to_write_purchase_info)
                    .setPositiveButton(R.string.send_email) { di, i ->
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "")
                        intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")
                        intent.data = Uri.parse("mailto:support@mail.example")
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")
                        val chooser = Intent.createChooser(intent, getString(R.string.send_email))

                        startActivity(chooser)
                        di.dismiss()
                    }.show()
            return true
        }
        return false
    }

    /**
     * The cast is unchecked, so this needs the remote activity to implement IPushNotification.
     * Tapping the notification opens FirebaseMessageHandleActivity with the same payload.
     */
    @Subscribe
    fun onPushNotificationEvent(event: PushNotificationEvent) {
        (mRemoteActivity as IPushNotification).displayNotification(event.payload.title,
                event.payload.body,
                event.payload.link,
                event.payload.action,
                event.image) {
            startActivity(FirebaseMessageHandleActivity.getIntent(this, event.payload))
        }
    }

    @Subscribe
    fun onEnableContactEvent(event: EnableContactEvent) {
        // Each of the two contact handlers does nothing when the remote activity has no contact
        // support.
        if (mRemoteActivity is IContact)
            (mRemoteActivity as IContact).loadContactPipe()
    }

    @Subscribe
    fun onDisableContactEvent(event: DisableContactEvent) {
        if (mRemoteActivity is IContact)
            (mRemoteActivity as IContact).disableContactPipe()
    }

    @Subscribe
    fun onUserLoginRequestEvent(event: LoginRequestEvent) {
        // Any login request posted on the bus opens the login screen.
        LoginActivity.start(this)
    }

    /**
     * Reuses the campaign card layout: the banner is hidden, and a new CampaignHelper fills the
     * recycler with themes. Picking a theme closes the dialog without an ad.
     */
    override fun displayThemes(from: String) {
        EarnPointsAnalystics.log(this, "${from}_display")

        val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_campaign_card)
        dialog.show()
        dialog.findViewById<TextView>(com.ss.arison.R.id.promotion_title).setText(R.string.apply_theme)
        dialog.findViewById<TextView>(R.id.promotion_content).setText(R.string.choose_fav_theme)
        dialog.findViewById<View>(R.id.promotion_banner).visibility = View.GONE
        val recyclerView = dialog.findViewById<RecyclerView>(com.shinado.core.R.id.recyclerView)
        recyclerView.visibility = View.VISIBLE

        val campaignHelper = CampaignHelper(this, bPref, null)
        campaignHelper.displayThemes(billingManager as BillingManager, recyclerView, from, false) {
            dialog.dismiss()
        }


        val cta = dialog.findViewById<TextView>(R.id.promotion_cta)
        cta.setText(R.string.more_themes)
        // Opens the full store but leaves this dialog open underneath.
        cta.setOnClickListener {
            ThemeStore2Fragment.start(this, packageName)
        }
        val cancel = dialog.findViewById<TextView>(R.id.btn_cancel)

        cancel.setText(com.ss.arison.R.string.cancel)
        // The cancel button calls dismiss(), which does not fire the cancel listener, so it shows
        // the resume ad itself.
        cancel.setOnClickListener {
            dialog.dismiss()
            log("displayAd9")
            displayAd(AdType.RESUME_ON_ARIS_PAGE)
        }

        // Back press or an outside touch cancels the dialog and gets the same resume ad.
        dialog.setOnCancelListener {
            log("displayAd10")
            displayAd(AdType.RESUME_ON_ARIS_PAGE)
        }
    }

    override fun displayThemes(from: String, view: View, function: (Boolean) -> Unit) {
        // Only a RecyclerView can be filled. For any other view, function is never called.
        if (view is RecyclerView) {
            val campaignHelper = CampaignHelper(this, bPref, null)
            campaignHelper.displayThemes(billingManager as BillingManager, view, from, false, function)
        }
    }

    override fun selectPlugins(slot: Int, id: Int, select: (Int, Boolean) -> Unit) {
        // The layout version comes from remote config, and 1 or any unknown value uses V1. V1 gets
        // neither id nor select, V2 falls back to goPremium, and V3 gets the billing manager.
        when (remoteConfig.getInt(RemoteConfig.SELECT_PLUGINS_VERSION)) {
            1 -> SelectPluginV1Dialog(slot, this).show()
            2 -> SelectPluginV2Dialog(id, this, mInterstitialAd).show(select, {
                goPremium(false, "selectWidget")
            })
            3 -> SelectPluginV3Dialog(slot, id, this, billingManager as BillingManager).show(select)
            else -> SelectPluginV1Dialog(slot, this).show()

        }

    }

    @Subscribe
    fun onPurchaseUnlockWidgets(event: PurchaseUnlockWidgets) {
        // Unless the remote flag disables it, unlocking widgets applies the theme id from the
        // resources and records it as applied.
        if (!remoteConfig.getBoolean(RemoteConfig.DISABLE_LOGIN_GO_VIP)) {
            ApplyThemeHelper.updateAppliedThemeIds(this,
                    configurations.applyTheme(resources.getInteger(com.ss.views.R.integer.theme_id)))
        }
    }

    /**
     * direct skips the prompt. In the prompt, dismissing for any reason reports false through the
     * dismiss listener.
     */
    override fun rateUs(direct: Boolean, function: (Boolean) -> Unit) {
        if (direct) {
            report("rateUsForPremium")
            rateUs(function)
        } else{
            val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
            dialog.setContentView(R.layout.dialog_rate_to)
            dialog.show()
            dialog.findViewById<View>(R.id.btn_ok).setOnClickListener {
                // The dismiss listener is cleared before dismissing, so taking the OK path does
                // not also report false.
                dialog.setOnDismissListener {}
                dialog.dismiss()
                rateUs(function)
            }
            dialog.findViewById<View>(R.id.btn_dismiss).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setOnDismissListener { function(false) }
        }
    }

    private fun rateUs(function: (Boolean) -> Unit) {
        report("rateUsStart")
        log("rateUs")
        report("rateUsWeb")
        // Makes the next onResume grant premium (becomePremiumByRatingUs).
        goingToRateUs = true

        WebsiteUtil.start(this, FlavorHelper.getAPKUrl(this,packageName))

        // When the app resumes after the store page, a rate-us ad is shown and the caller gets
        // true.
        showAdOnResume(AdType.AD_RATE_US) {
            report("rateUsComplete2")
            function(true)
        }
    }

    @Subscribe
    fun onStartConfig(event : StartConfigEvent){
        // Lets other components open a config section by posting an event instead of calling
        // config(Int).
        config(event.config)
    }

    override fun selectKeyboardStyle() {
        Analystics.report(this, "select_keyboard")

        // Four preset keyboard styles. The constructor arguments are packed color ints and
        // settings that configKeyboard copies unchanged into configurations.
        val datas = listOf(
                KeyboardStyle(com.ss.arison.R.drawable.keyboard_blue, -3881788, 0, -870558209, 5, true, 0),
                KeyboardStyle(R.drawable.keyboard_green, -11287530, 0, -195903211, 2, true, 0),
                KeyboardStyle(R.drawable.keyboard_red, -9737365, 0, -188678144, 0, true, 0),
                KeyboardStyle(R.drawable.keyboard_yellow, -883862500, 0, -188632533, 3, true, 0))
        val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_select_keyboards)
        dialog.show()

        val recyclerView = dialog.findViewById<RecyclerView>(com.shinado.core.R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        val adapter = KeyboardStyleAdapter(datas)
        // Each item gets 6 dp on top and half of it on each side, so neighbouring cells end up 6
        // dp apart horizontally.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val spacing = DisplayUtil.dip2px(this@Home, 6f)
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.top = spacing.toInt()
                outRect.left = (spacing / 2).toInt()
                outRect.right = (spacing / 2).toInt()
            }
        })
        recyclerView.adapter = adapter
        recyclerView.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The preset is applied at once and the dialog closes.
                configKeyboard(datas[position])
                dialog.dismiss()
            }
        })

        // Opens the detailed keyboard page of ConfigurationFragment while this dialog stays open.
        dialog.findViewById<View>(R.id.btn_config_keyboard).setOnClickListener {
            ConfigurationFragment.start(this, ConfigUtils().getBundle(this, mRemoteActivity!!, pluginPkg ?: ""),
                    ConfigurationFragment.CONFIG_KEYBOARD)
        }

    }

    /**
     * Saves every field of the preset (the height goes into keyboardLayout), then posts
     * InputmethodChangeEvent(0). onInputMethodChangeEvent passes that event on only to an
     * IKeyboardV26 remote activity.
     */
    fun configKeyboard(info: KeyboardStyle) {

        configurations.displaySymbols = info.displaySymbols
        configurations.keyboardStyle = info.keyboardStyle
        configurations.keyboardTextColor = info.keyboardTextColor
        configurations.keyboardBackground = info.keyboardBackground
        configurations.keyboardLayout = info.height
        configurations.keyboardButtonColor = info.keyboardButtonColor

        EventBus.getDefault().post(InputmethodChangeEvent(0))
    }

    override fun selectColorTemplate(from: String) {
        Analystics.report(this, "CT_" + from + "_show")

        // Caches the saved keyboard style, falling back to KeyboardTheme's default. previewColor
        // and selectColor branch on it.
        keyboardStyle = configurations.getKeyboardStyle(KeyboardTheme().keyboardStyle)
        // Cleared so the dismiss listener can tell whether anything was previewed in this session.
        colorTemplate = null
        val dialog = Dialog(this, com.ss.views.R.style.MGDialog_Translucent)
        dialog.setContentView(R.layout.dialog_select_color_template)
        // If show() throws, the method returns before any listener is attached.
        try {
            dialog.show()
        } catch (e: Exception) {
            return
        }


        val colorRecyclerView = dialog.findViewById<RecyclerView>(R.id.colorRecyclerView)
        colorRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val list = ColorTemplateFactory.templates
        colorRecyclerView.adapter = ColorTemplateAdapter(list)
        colorRecyclerView.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                Analystics.report(this@Home, "CT_" + from + "_prv_rv")

                // Tapping a template only previews it. Nothing is saved until selectColor runs.
                previewColor(list[position])
            }
        })

        dialog.findViewById<ColorPickerView>(R.id.colorPicker).addOnColorChangedListener { selectedColor ->
            Analystics.report(this@Home, "CT_" + from + "_prv_picker")

            // A picked color fills all four template slots, so the keyboard and all three text
            // types get the same color.
            previewColor(ConfigTemplate(selectedColor, selectedColor, selectedColor, selectedColor))
        }

        dialog.findViewById<View>(R.id.btn_done).setOnClickListener {
            // The dismiss listener is cleared first, so "Done" saves without the confirmation
            // dialog.
            dialog.setOnDismissListener {}
            Analystics.report(this@Home, "CT_" + from + "_select")
            selectColor()

            dialog.dismiss()
        }

        // Closing the dialog with an unsaved preview asks the user. "Yes" saves, while "No" or
        // cancelling shows an ad and reverts the preview. Without a preview, it only reports
        // analytics.
        dialog.setOnDismissListener {
            if (colorTemplate != null) {
                Analystics.report(this@Home, "CT_" + from + "_dismiss0")
                AlertDialog.Builder(this, com.ss.views.R.style.Theme_AppCompat_Dialog_Alert)
                        .setTitle(R.string.apply_color)
                        .setMessage(R.string.apply_color_content)
                        .setPositiveButton(com.ss.arison.R.string.yes) { dialog1, which -> selectColor() }
                        .setNegativeButton(com.ss.arison.R.string.no) { _, _ ->
                            log("displayAd11")
                            displayAd(AdType.APPLY_THEME)
                            restoreColor()
                        }
                        .setOnCancelListener {
                            log("displayAd12")
                            displayAd(AdType.APPLY_THEME)
                            restoreColor()
                        }.show()
            } else {
                Analystics.report(this@Home, "CT_" + from + "_dismiss1")
            }
        }
    }

    /**
     * Previews change colors only through events and never write them, so posting the saved values
     * through the same events undoes them. Missing saved values fall back to the KeyboardTheme and
     * SingleTheme defaults.
     */
    private fun restoreColor() {
        val theme = KeyboardTheme()
        EventBus.getDefault().post(KeyboardButtonColorSetEvent(configurations.getKeyboardButtonColor(theme.keyboardButtonColor)))
        EventBus.getDefault().post(KeyboardTextColorSetEvent(configurations.keyboardTextColor))


        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.BASE, configurations.getTextColor(ITextureAris.ColorType.BASE, this.theme.colorBase)))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.THEME, configurations.getTextColor(ITextureAris.ColorType.THEME, this.theme.colorTheme)))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.PIPE, configurations.getTextColor(ITextureAris.ColorType.PIPE, this.theme.colorPipe)))

    }

    /**
     * Saves the previewed template to configurations and shows an APPLY_THEME ad. It does nothing
     * if no template was previewed.
     */
    private fun selectColor() {
        if (colorTemplate != null) {
            log("displayAd13")
            displayAd(AdType.APPLY_THEME)

            // keyboard style 3 keeps white key labels
            if (keyboardStyle == 3) {
                // In both branches the button color comes from the template's keyboard color. Only
                // the key text color differs.
                configurations.keyboardButtonColor = colorTemplate!!.keyboard
                configurations.keyboardTextColor = Color.WHITE
            } else {
                configurations.keyboardButtonColor = colorTemplate!!.keyboard
                configurations.keyboardTextColor = colorTemplate!!.keyboard
            }

            // The template maps to text types as text to BASE, theme to THEME and result to PIPE.
            configurations.setTextColor(ITextureAris.ColorType.BASE, colorTemplate!!.text)
            configurations.setTextColor(ITextureAris.ColorType.THEME, colorTemplate!!.theme)
            configurations.setTextColor(ITextureAris.ColorType.PIPE, colorTemplate!!.result)
        }
    }

    /**
     * The saved keyboard style, read when the color dialog opens.
     */
    private var keyboardStyle: Int = 0

    /**
     * Records the template and posts color events that the subscribers below pass to the remote
     * activity. Nothing is saved, which is what lets restoreColor undo it.
     */
    private fun previewColor(template: ConfigTemplate) {
        this.colorTemplate = template
        if (keyboardStyle == 3) {
            EventBus.getDefault().post(KeyboardButtonColorSetEvent(template.keyboard))
            EventBus.getDefault().post(KeyboardTextColorSetEvent(Color.WHITE))
        } else {
            EventBus.getDefault().post(KeyboardTextColorSetEvent(template.keyboard))
            EventBus.getDefault().post(KeyboardButtonColorSetEvent(template.keyboard))
        }
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.BASE, template.text))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.THEME, template.theme))
        EventBus.getDefault().post(TextColorSetEvent(ITextureAris.ColorType.PIPE, template.result))
    }

    @Subscribe
    fun onWallpaperSelected(event: WallpaperSelectedEvent) {
        // The selected value is either an integer color or an image reference (see
        // setWallpaper(String)).
        setWallpaper(event.value)
    }

    /**
     * Runs a restart that was held back while the ad was showing, then clears it so it runs only
     * once.
     */
    override fun onAdDisplayed() {
        super.onAdDisplayed()
        waitForAdDisplayed()
        waitForAdDisplayed = {}
    }

    @Subscribe
    fun onResetEvent(event: ResetEvent) {
        // Resets the remote launcher when it supports that, then restarts in every case.
        if (mRemoteActivity is BaseBerrisLauncher)
            (mRemoteActivity as BaseBerrisLauncher).reset()

        restart()
    }

    @Subscribe
    fun onTextColorSet(event: TextColorSetEvent) {
        // ITextureAris is checked first. Its BASE color goes through ITexture.setTextColor, which
        // assumes that remote also implements ITexture. A remote with only ITexture applies every
        // type to its one color, so from previewColor's BASE, THEME, PIPE sequence the PIPE value
        // remains.
        if (mRemoteActivity is ITextureAris) {
            if (event.type == ITextureAris.ColorType.BASE) {
                (mRemoteActivity as ITexture).setTextColor(event.value)
            } else
                (mRemoteActivity as ITextureAris).setTextColor(event.type, event.value)
        } else if (mRemoteActivity is ITexture) {
            (mRemoteActivity as ITexture).setTextColor(event.value)
        }
    }

    @Subscribe
    fun onFeedStyleChange(event: FeedStyleChangeEvent) {
        // Each of the forwarding handlers below does nothing when the remote activity lacks the
        // interface it needs.
        if (mRemoteActivity is INotification) {
            (mRemoteActivity as INotification).onNotificationStyleChanged(event.style)
        }
    }

    @Subscribe
    fun onInputMethodChangeEvent(event: InputmethodChangeEvent) {
        // Input-method changes need IKeyboardV26.
        if (mRemoteActivity is IKeyboardV26) {
            (mRemoteActivity as IKeyboardV26).setInputMethod(event.method)
        }
    }

    @Subscribe
    fun onKeyboardBackgroundColorSet(event: KeyboardBackgroundColorSetEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).setKeyboardBackground(event.value)
        }
    }

    @Subscribe
    fun onKeyboardTextColorSet(event: KeyboardTextColorSetEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).setKeyboardTextColor(event.value)
        }
    }

    @Subscribe
    fun onKeyboardButtonColorSet(event: KeyboardButtonColorSetEvent) {
        // Button color needs IKeyboardV24, while the other keyboard settings need only IKeyboard.
        if (mRemoteActivity is IKeyboardV24) {
            (mRemoteActivity as IKeyboardV24).setKeyboardButtonColor(event.value)
        }
    }

    @Subscribe
    fun onKeyboardStyleSet(event: KeyboardStyleSetEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).setKeyboardStyle(event.value)
        }
    }

    @Subscribe
    fun onKeyboardSoundEffectEnabled(event: KeyboardSoundEffectEnableEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).setKeyboardSoundEffectEnabled(event.enabled)
        }
    }

    @Subscribe
    fun onKeyboardHeightSet(event: KeyboardHeightSetEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).setKeyboardHeight(event.value)
        }
    }

    @Subscribe
    fun onKeyboardVibrationSet(event: KeyboardVibrationSetEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).setKeyboardVibrate(event.value)
        }
    }

    @Subscribe
    fun onDisplaySymbolChange(event: DisplaySymbolChangeEvent) {
        if (mRemoteActivity is IKeyboard) {
            (mRemoteActivity as IKeyboard).displaySymbols(event.value)
        }
    }

    @Subscribe
    fun onTextSizeChange(event: TextSizeChangeEvent) {
        if (mRemoteActivity is ITextureSize) {
            (mRemoteActivity as ITextureSize).setTextSize(event.size)
        }
    }

    @Subscribe
    fun onNotificationReceived(event: NotificationEvent) {
        // Analytics counts only notifications that were actually passed to the remote activity.
        if (mRemoteActivity is INotification) {
            Logger.d(TAG, "received notification")
            Analystics.report(this, "notification_received")
            (mRemoteActivity as INotification).onNotificationEvent(event)
        } else Logger.d(TAG, "received notification but activity is not INotification")
    }

    @Subscribe
    fun onNotificationLifecycleReceived(event: NotificationLifecycleEvent) {
        if (mRemoteActivity is INotification) {
            Logger.d(TAG, "received notification")
            (mRemoteActivity as INotification).onNotificationLifecycleEvent(event)
        } else Logger.d(TAG, "received notification but activity is not INotification")
    }

    @Subscribe
    fun onRestartEvent(event: RestartEvent) {
        Logger.d(TAG, "onRestartEvent: $adDisplaying")
        // While an ad is showing, the restart is stored and run by onAdDisplayed. Only the latest
        // held restart is kept.
        if (adDisplaying)
            waitForAdDisplayed = { restart(event.action, event.preview, event.method) }
        else
            restart(event.action, event.preview, event.method)
    }

    @Subscribe
    fun onInstantRunChanged(event: InstantRunChangeEvent) {
        // Lets the remote activity reload its instant-run entries after they change.
        if (mRemoteActivity is IInstantRun)
            (mRemoteActivity as IInstantRun).updateInstantRuns()
    }

    override fun finishPreviewWallpaperColor() {
        super.finishPreviewWallpaperColor()
        // Clears the preview tint on the remote activity's wallpaper preview view.
        if (mRemoteActivity is ISystemWallpaper) {
            (mRemoteActivity as ISystemWallpaper).wallpaperPreviewView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun previewWallpaperColor(color: Int) {
        super.previewWallpaperColor(color)

        // Tints the remote activity's wallpaper preview view with the color being previewed.
        if (mRemoteActivity is ISystemWallpaper) {
            (mRemoteActivity as ISystemWallpaper).wallpaperPreviewView.setBackgroundColor(color)
        }
    }

    /**
     * Pending action to run after the current ad; it stays a no-op when nothing is waiting.
     */
    private var waitForAdDisplayed: () -> Unit = {}

    /**
     * Default colors used by restoreColor as fallbacks.
     */
    val theme = SingleTheme()

    /**
     * Callback held until the next onResume (see showFreeMethodDialog).
     */
    private var onResumeHold: () -> Unit = {}

    override fun selectConsole() {

        // Pro builds get the theme picker. Otherwise remote config chooses the V2 widget dialog
        // (its result is ignored) or the V1 console dialog.
        if (Methods.isPro()) {
            displayThemes("pro_console")
        } else if (remoteConfig.getBoolean(RemoteConfig.SELECT_CONSOLE_WIDGET_USE_V2)) {
            TutorialSelectWidgetsDialog(this, false, mInterstitialAd).show(false) { _, _, _ -> }
        } else {
            SelectConsoleWidgetV1Dialog(this).show()
        }
    }

    /**
     * The string is either a decimal integer color, such as the output of Integer.toString(color),
     * or an image reference. A remote with IWallpaper paints its own view. Any other remote sets
     * the system wallpaper.
     */
    private fun setWallpaper(wallpaper: String) {
        if (mRemoteActivity is IWallpaper) {
            val wallpaperView = (mRemoteActivity as IWallpaper).wallpaperView

            try {

                val color = Integer.parseInt(wallpaper)
                val parent : ViewParent? = wallpaperView.parent
                // Inside a horizontal scroller the color goes on the scroller's background.
                // Otherwise the image view shows a ColorDrawable.
                if (parent is HorizontalScrollView) {
                    parent.setBackgroundColor(color)
                } else {
                    wallpaperView.setImageDrawable(ColorDrawable(color))
                }
            } catch (nfe: NumberFormatException) {
                if (wallpaper.contains((mRemoteActivity as Activity).packageName)) {
                    //single image
                    wallpaperView.setImageResource((mRemoteActivity as IWallpaper).defaultWallpaper.replace("drawable://", "").toInt())
                } else {
                    // Any other reference is given to the image loader to display.
                    WrapImageLoader.getInstance().displayImage(wallpaper, wallpaperView)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // Only an ISystemWallpaper remote supplies a loading overlay. Without one, the
            // wallpaper is still set but no overlay is shown or faded.
            val wallpaperView: View? = if (mRemoteActivity is ISystemWallpaper) {
                (mRemoteActivity as ISystemWallpaper).loadingWallpaperView
            } else null

            val metrics = resources.displayMetrics
            wallpaperView?.visibility = View.VISIBLE
            try {

                val color = Integer.parseInt(wallpaper)
                // Fills a screen-sized bitmap with the solid color to use as the system wallpaper.
                val wallpaperBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
                Canvas(wallpaperBitmap).drawColor(color)
                // After the wallpaper is set, the overlay fades from opaque to clear over 1000 ms
                // and is hidden when the fade ends.
                setWallpaper(wallpaperBitmap) {
                    if (wallpaperView != null) {
                        val animation = AlphaAnimation(1f, 0f)
                        animation.duration = 1000
                        animation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {

                            }

                            override fun onAnimationEnd(animation: Animation) {
                                wallpaperView.visibility = View.GONE
                            }

                            override fun onAnimationRepeat(animation: Animation) {

                            }
                        })
                        wallpaperView.startAnimation(animation)
                    }
                }
            } catch (nfe: Exception) {
                log("loading: $wallpaper")
                WrapImageLoader.getInstance().loadImage(wallpaper, object : WrapImageLoader.OnImageLoadCallback {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        setWallpaper(bitmap) {
                            if (wallpaperView != null) {
                                val animation = AlphaAnimation(1f, 0f)
                                animation.duration = 1000
                                animation.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation) {

                                    }

                                    override fun onAnimationEnd(animation: Animation) {
                                        wallpaperView.visibility = View.GONE
                                    }

                                    override fun onAnimationRepeat(animation: Animation) {

                                    }
                                })
                                wallpaperView.startAnimation(animation)
                            }
                        }
                    }

                    override fun onFailed() {

                    }
                })
            }

        }

    }

    /**
     * WallpaperManager.setBitmap can block, so it runs on a new thread. then is posted back
     * through a Handler made on the calling thread, which therefore needs a Looper, for example
     * the main thread. If setBitmap throws, the thread ends and then is never posted.
     */
    fun setWallpaper(bm: Bitmap, then: () -> Unit) {
        val handler = Handler()
        val t = object : Thread() {
            override fun run() {
                super.run()
                WallpaperManager.getInstance(this@Home).setBitmap(bm)
                handler.post(then)
            }
        }
        t.start()

    }

    override fun onTargetCreated() {

        // Runs once the remote activity exists, so its views can be wired up.
        Logger.d(TAG, "onTargetCreated: " + mRemoteActivity?.javaClass?.name)

        if (mRemoteActivity != null && mRemoteActivity is LongClickable) {
            val view = (mRemoteActivity as LongClickable).longClickableView

            Logger.d(TAG, "view == null? " + (view == null))
            // A long press opens the config menu. The let block returns true, so the long click
            // counts as handled.
            view?.setOnLongClickListener { config().let { true } }
        }
    }

    @Subscribe
    fun onStartInterstitialAd(event: StartInterstitialEvent) {
        log("displayAd7, " + event.from)
        // Remote key "show_gpit_<from>" defaults to true, so each source can be switched off one
        // at a time.
        if (remoteConfig.getBoolean(this, "show_gpit_${event.from}", true)) {
            displayGoPremiumAd(event.adType, "EPEvent_${event.from}", event.goPremium)
        }
    }

    fun displayGoPremiumAd(type: Int, name: String, goPremium: Boolean) {
        // Only a SUCCEED status goes further. It optionally shows the go-premium screen and then
        // calls onAdDisplayed, which also runs any restart held back during the ad.
        displayAd(type, {
            log("try display ad from $name -> $it, $goPremium")
            PurchaseAnalystics.log(this, name, "ad_$it")
            if (it == BaseInterstitialHome.Status.SUCCEED) {
                if (goPremium) {
                    log("showGoPremiumAfterAds2")
                    this@Home.showGoPremiumAfterAds()
                }
                onAdDisplayed()
            }
        })
    }

    override fun config(i: Int) {
        // The tutorial dialogs are reused in non-tutorial mode, and their results are ignored.
        val callback: (Boolean, Boolean, Int) -> Unit = { _, _, _ -> }
        when (i) {
            IConfigBridge.WALLPAPER -> selectWallpaper()
            IConfigBridge.WIDGET -> TutorialSelectWidgetsDialog(this, false, mInterstitialAd).show(false, callback)
            IConfigBridge.CONSOLE -> TutorialSelectConsoleDialog(this, false, mInterstitialAd).show(false, callback)
            IConfigBridge.TEXT -> TutorialTextAppearanceDialog(this, false, mInterstitialAd).show(false, callback)
            IConfigBridge.RESULT -> TutorialResultsViewDialog(this, false, mInterstitialAd).show(false, callback)
            IConfigBridge.KEYBOARD -> TutorialSelectKeyboardDialog(this, false, mInterstitialAd).show(false, callback)
            IConfigBridge.COLOR -> TutorialSelectColorDialog(this, false, mInterstitialAd).show(false)
            IConfigBridge.SETTINGS -> {
                // The flag is set before the settings screen opens.
                enteringArisSecondPage = true
                ConfigurationFragment.start(this@Home, ConfigUtils().getBundle(this, mRemoteActivity!!, pluginPkg ?: ""))
            }
            // Needs the remote activity to exist; the !! throws otherwise. Unknown section ids do
            // nothing.
            IConfigBridge.POPUP_WINDOW -> ConfigPopupWindowDialog(this, mRemoteActivity!!).show()
        }
    }

    override fun goFreePremium(from: String) {
        // Free premium is offered only to users whose ads are not blocked.
        if (!isAdBlocked()) {
            GoPremiumFreeDialog(this, from).show()
        }
    }

    override fun watchAdToUnlock(from : String, preview : String,
                                 interstitial : Boolean, function: (IConfigBridge.Status) -> Unit) {

        // The free-premium offer comes first while it has been shown fewer times than the remote
        // limit. For example, a limit of 3 and 2 displays shows it, and the caller gets NONE.
        if (remoteConfig.getBoolean(RemoteConfig.GO_PREMIUM_FREE_ENABLED)
                && configurations.getDisplayedTime("free_premium")
                < remoteConfig.getInt(RemoteConfig.GO_PREMIUM_FREE_COUNT)) {
            GoPremiumFreeDialog(this, from).show()
            function(IConfigBridge.Status.NONE)
            return
        }

        WatchAdToApplyDialog(this, from, preview, interstitial, mInterstitialAd).doShow { status ->
            log("watchAdToUnlock then $status")
            // AD_DISABLED goes straight to the caller. Otherwise two per-source remote flags
            // decide whether an ad plays before the status is passed on. The first key is built
            // with "_" + from and the second with from appended directly.
            if (status == IConfigBridge.Status.AD_DISABLED) {
                function(status)
            } else if(remoteConfig.getBoolean(RemoteConfig.GET_REWARD_ON_ADS_DISPLAYED + "_" +from)) {
                log("GET_REWARD_ON_ADS_DISPLAYED == true")
                displayAd(AdType.GO_PREMIUM_DIALOG) { function(status) }
            } else if (remoteConfig.getBoolean(this, RemoteConfig.WATCH_AD_SHOW_AD_ON_DISMISS + from, true)) {
                log("WATCH_AD_SHOW_AD_ON_DISMISS == true")
                displayAd(AdType.GO_PREMIUM_DIALOG) { function(status) }
            } else {
                function(status)
            }
        }
    }

    override fun applyForFree(from: String, preview : String, function: (IConfigBridge.Status) -> Unit) {
        // The dialog's status is passed unchanged to the caller.
        ApplyForFreeDialog(this, from, preview).show { status -> function(status) }
    }

    override fun showFreeMethodDialog(name: String, function: (IConfigBridge.Status) -> Unit) {
        UnlockWidget4FreeDialog(this, name, UnlockWidget4FreeDialog.METHOD_EARN_POINTS)
                .setOnDismissCallback { status ->
                    if (status == IConfigBridge.Status.GO_EARN_POINTS) {
                        // Earning points happens outside this activity, so the result is held
                        // until the next onResume delivers it. Every other status reports NONE at
                        // once.
                        onResumeHold = { function(status) }
                    } else {
                        function(IConfigBridge.Status.NONE)
                    }
                }.show()
    }

    private fun goPremium(earnPoints: Boolean, name: String) {
        // Calls the three-argument goPremium from the base class. Purchases and earned points end
        // there, and any other status may lead to a free-method offer.
        goPremium(earnPoints, name) { status ->
            shouldBlockAdOnResume = false
            when (status) {
                IPremium.Status.PURCHASED_VIP,
                IPremium.Status.PURCHASED_SINGLE,
                IPremium.Status.EARN_POINTS -> {
                }
                IPremium.Status.PURCHASE_FAILED -> tryShowFreeMethodDialog(name) {}
                else -> tryShowFreeMethodDialog(name) { log("$name -> $it") }
            }
        }
    }

    private fun tryShowFreeMethodDialog(name: String, function: (IConfigBridge.Status) -> Unit) {
        // Checked in order of priority. Setting this app as default home is offered only when it
        // is not already the default, and in that branch function is never called.
        if (remoteConfig.getBoolean(RemoteConfig.DISPLAY_SET_DEFAULT_HOME_DIALOG)) {
            // 1: already the default home
            if (LaunchHelper(this).homeStatus == 1) {
                PurchaseAnalystics.log(this, name, "already_set_default")
            } else
                UnlockWidget4FreeDialog(this, name, UnlockWidget4FreeDialog.METHOD_SET_DEFAULT_HOME).show()
        } else if (remoteConfig.getBoolean(RemoteConfig.DISPLAY_EARN_POINTS_DIALOG)) {
            // The earn-points offer is capped. For example, with a maximum of 2 and 2 displays
            // already, the caller gets NONE.
            val m = remoteConfig.getInt(RemoteConfig.WIDGET_FREE_METHOD_MAX)
            val t = configurations.getCampaignDisplayTimes("int_free_method")
            log("display free method: $t, $m")
            if (t < m) {
                showFreeMethodDialog(name, function)
                // Records this display so the next check counts it against the cap.
                configurations.updateCampaignLastDisplayTime("int_free_method")
            } else {
                function(IConfigBridge.Status.NONE)
            }
        } else {
            function(IConfigBridge.Status.NONE)
        }
    }

    fun onTutorialFinished() {

    }

    private fun handleDecryption(ref: String) {
        val dec = ref.replace("encrypted=", "")
        val script = MarketingHelper.decrypt(dec)
        log("referrer decryption -> " + script)
        val pri = PRI.parse(script)
        if (pri != null)
            bPref.setOriginal("pipe://id=" + pri.id)
        else bPref.setOriginal("pipe://NULL")
        val target = mRemoteActivity

        if (target is IScriptExecutor) {
            log("executing...")
            target.execute(script)
        }
    }

    override fun start() {

    }

    /**
     * Runs the widget step, then the console step, then continueTutorial(false). The third
     * callback argument is added to click at each step.
     */
    private fun doStartTutorial() {
        TutorialSelectWidgetsDialog(this, true, mInterstitialAd).show(false) { applied, _, i ->
            TutorialLog.log(this, "apply_widget_" + applied)
            click += i
            log("click: $click")
            TutorialSelectConsoleDialog(this, true, mInterstitialAd).show(false) { _, _, clicks ->
                click += clicks
                continueTutorial(false)
            }
        }

    }

    /**
     * skipAll goes to the text-appearance step. Its first result, negated, becomes the same first
     * argument for the results-view step, so a false text result passes true to that step.
     */
    fun continueTutorial(skipAll: Boolean) {
        TutorialTextAppearanceDialog(this, true, mInterstitialAd).show(skipAll) { a, _, i ->
            TutorialLog.log(this, "apply_typeface_" + a)
            click += i
            log("click: $click")
            TutorialResultsViewDialog(this, true, mInterstitialAd).show(!a) { _, _, clicks ->
                click += clicks
                // Called after the last tutorial step.
                onTutorialFinished()
            }
        }

    }

    /**
     * The dialog cannot be cancelled, so the user has to pick. "Yes" starts the tutorial chain and
     * reports true at once, before the tutorial ends, and "No" reports false.
     */
    override fun startTutorial(function: (Boolean) -> Unit) {
        TutorialLog.log(this, "show")
        val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_tutorial_start)
        dialog.setCancelable(false)
        dialog.show()
        dialog.findViewById<View>(R.id.btn_yes).setOnClickListener {
            dialog.dismiss()
            TutorialLog.log(this@Home, "start1")
            doStartTutorial()

            function(true)
        }
        dialog.findViewById<View>(R.id.btn_no).setOnClickListener {
            dialog.dismiss()
            function(false)
        }
    }
}
