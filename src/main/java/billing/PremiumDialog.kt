/*
 * Shows the premium purchase dialog, fills it with store prices, runs the chosen purchase and
 * records the result remotely. The `name` passed in picks the dialog style, the subtitle and
 * banner, and whether the single-item column can be chosen. Remote config flags decide whether
 * there is a monthly subscription, how the promotion price and countdown look, and whether login
 * is required first. A click on the go-premium button builds a sku, may route through `login`, and
 * calls `billingManager.purchase`. Its callback leads to `onInAppItemPurchased`, then
 * `updatePurchaseRecord` and `updateVIPStates`, which set `status`. The dismiss listener passes
 * `status` to `dismissCallback`.
 */
package billing

import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ss.berris.IPremium
import com.ss.berris.accounts.LoginActivity
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.widget.ProgressDialog
import com.ss.common.Logger
import com.ss.berries.R

import configs.RemoteConfig

import dimension.FlavorHelper

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.bill.IBillManager
import indi.shinado.piping.bill.PurchaseItem
import indi.shinado.piping.bill.PurchaseItemCallback
import indi.shinado.piping.bill.SkuItem
import indi.shinado.piping.saas.ISucceedCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import production.ProductionHelper

/**
 * `name` picks the texts and layout variant applied in `initInApp`. `callback` is told of purchase
 * results and cancellations; when it also implements `Callback`, it is told of the cancel button
 * too.
 */
class PremiumDialog(activity: Activity,
                    billingManager: IBillManager,
                    name: String,
                    callback: PurchaseItemCallback? = null) {
    val activity:Activity
    val name:String
    val callback:PurchaseItemCallback?
    val billingManager: IBillManager
    /**
     * Called through `handler` from the dismiss listener with the final `status`. It defaults to a
     * no-op until `setDismissCallback` replaces it.
     */
    var dismissCallback: (IPremium.Status) -> Unit
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the dialog. Construction therefore has to happen on a looper thread, normally the main
     * thread.
     */
    private val handler = Handler()
    val bPref: BerrisPreference
    /**
     * Filled from both the subscription and the in-app sku queries, keyed by sku id. Later results
     * for the same sku overwrite earlier ones.
     */
    val SKUS = HashMap<String, SkuItem>()
    /**
     * Epoch milliseconds from `BerrisPreference`. A value of 0 lies in the past, so
     * `isPromotionOver` returns true unless the dialog is the video promotion. The cycling
     * countdown can push it forward.
     */
    var promotionEndTime:Long
    /**
     * Starts as NONE. Purchase, failure and login handlers overwrite it, and the last value is
     * what `dismissCallback` receives.
     */
    var status = IPremium.Status.NONE
    val remoteConfig = RemoteConfig()
    /**
     * These remote flags are read once at construction, so config changes made while the dialog is
     * open have no effect on it.
     */
    val displayOriginalPrice = remoteConfig.getBoolean(RemoteConfig.DISPLAY_ORIGINAL_PRICE)
    val displayCountDown = remoteConfig.getBoolean(RemoteConfig.DISPLAY_COUNT_DOWN)
    val loginRequiredGoVIP = remoteConfig.getBoolean(RemoteConfig.LOGIN_REQUIRED_GO_VIP)
    val disableLoginGoVIP = remoteConfig.getBoolean(RemoteConfig.DISABLE_LOGIN_GO_VIP)
    /**
     * When true, column 0 sells the monthly subscription instead of the single item, and the
     * single column can never be disabled.
     */
    private val hasSubs = remoteConfig.getBoolean(activity, RemoteConfig.HAS_SUBSCRIPTION, RemoteConfig.DEFAULT_HAS_SUBSCRIPTION)
    /**
     * 0 means the single or subscription column and 1 means the VIP column. It starts at 0, so the
     * `select(1)` in `initInApp` is not skipped by the same-column check.
     */
    var selection:Int = 0
    /**
     * Set for the config, ads, discount and freePremium names. While true, `select(0)` is ignored,
     * so the VIP column stays chosen.
     */
    private var singleNotApplicatable = false
    private var hasDiscount = false
    var user: UserInfo? = null
    /**
     * `maxRetryReached` stops `updateVIPStates` once `retry` reaches this value. Counting the
     * first attempt as retry 0, that allows six writes in all.
     */
    private val MAX_RETRY = 5
    /**
     * Holds the action to run once `UserLoginEvent` arrives. `login` replaces it, so only the most
     * recent pending action survives.
     */
    var loginRunnable : (()->Unit) = {

    }

    companion object {
        /**
         * All three factory functions follow the same path. They show a progress dialog, create
         * and init a `BillManagerWrap`, and build and show the premium dialog inside the init
         * callback. The progress dialog is dismissed only after `show()` returns.
         */
        fun showWithScreenshot(activity: Activity, name: String, url:String, callback: (IPremium.Status) -> Unit = {}) {
            val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            val billingManager = BillManagerWrap(activity)
            billingManager.init(activity) {
                try {
                    PremiumDialog(activity, billingManager, name).setScreenshotUrl(url).setDismissCallback(callback).show()
                    pDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun showWithBanner(activity: Activity, name: String, banner: String, callback: (IPremium.Status) -> Unit = {}){
            val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            val billingManager = BillManagerWrap(activity)
            billingManager.init(activity) {
                try {
                    PremiumDialog(activity, billingManager, name).setBannerUrl(banner).setDismissCallback(callback).show()
                    pDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Same flow as the two functions above, but without a screenshot or banner URL.
         */
        fun show(activity: Activity, name: String, callback: (IPremium.Status) -> Unit = {}) {
            val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.please_wait))
            val billingManager = BillManagerWrap(activity)
            billingManager.init(activity) {
                try {
                    PremiumDialog(activity, billingManager, name).setDismissCallback(callback).show()
                    pDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * A purchase callback that also wants to hear about the cancel button. The cancel handler
     * checks for this type before calling `onCancelClicked`.
     */
    interface Callback : PurchaseItemCallback{
        fun onCancelClicked()
    }

    /**
     * The two preview names get a translucent bottom sheet. Every other name gets a plain dialog.
     */
    private val mDialog:Dialog

    init{
        this.activity = activity
        this.billingManager = billingManager
        this.callback = callback
        this.name = name
        mDialog = if (name == "previewWidget" || name  == "previewTheme") BottomSheetDialog(activity, com.ss.views.R.style.MGDialog_Translucent) else Dialog(activity, com.ss.views.R.style.MGDialog)
        this.bPref = BerrisPreference(activity)
        promotionEndTime = 0L
        dismissCallback = {}

        // The end time must be loaded before `initInApp`, because its sku callbacks and button
        // handler call `isPromotionOver`, which reads `promotionEndTime`.
        initPromotionEndTime()
        initInApp()
        // Unregisters from EventBus, pairing with the register in `show()`. Any error, such as not
        // being registered, is swallowed. The callback is posted so it runs after the dismiss
        // handling finishes.
        mDialog.setOnDismissListener {
            log("dismiss")
            try{
                EventBus.getDefault().unregister(this)
            }catch ( e: Exception){}
            handler.post{ dismissCallback.invoke(status) }
        }
    }

    /**
     * Registers for `UserLoginEvent` only while shown. If `mDialog.show()` throws, registration is
     * skipped and the error is silently ignored.
     */
    fun show(){
        log("show")
        try {
            mDialog.show()
            EventBus.getDefault().register(this)
        }catch (e: Exception){}
    }

    private fun setContentView(layout: Int){
        mDialog.setContentView(layout)
    }

    /**
     * Returns null for ids missing from the current layout, which is why callers use `?.`.
     */
    private fun <T: View?> findViewById(id: Int) = mDialog.findViewById<T>(id)

    private fun dismiss(){
        mDialog.dismiss()
    }

    private fun setCanceledOnTouchOutside(b: Boolean){
        mDialog.setCanceledOnTouchOutside(b)
    }

    private var bannerUrl:String? = null
    fun setBannerUrl(url: String):PremiumDialog{
        bannerUrl = url
        return this
    }

    private var screenshotUrl:String? = null
    fun setScreenshotUrl(url: String): PremiumDialog{
        screenshotUrl = url
        return this
    }

    fun setDismissCallback(dismissCallback: (IPremium.Status) -> Unit): PremiumDialog{
        this.dismissCallback = dismissCallback
        return this
    }

    /**
     * Copies the stored end time once. Later changes to the preference are not seen, but the
     * countdown may still move the copy forward.
     */
    private fun initPromotionEndTime(){
        this.promotionEndTime = bPref.promotionEndTime
    }

    /**
     * Video-promotion mode never treats the promotion as over and hides the countdown.
     */
    private fun forVideoPromotion() = name == "tooManyVideos"

    private fun lastMinute() = name == "lastMinute"

    /**
     * Builds the whole UI. It sets the subtitle per name, sets up the two columns, queries prices
     * asynchronously, and wires the purchase, cancel and login buttons. The queries return later,
     * so price text can change after the dialog is already showing.
     */
    private fun initInApp(){
        setContentView(R.layout.dialog_go_premium_v2)
        // The cancel button is hidden unless the remote flag `premium_cancel_btn` is true, which
        // defaults to false.
        findViewById<View>(R.id.btn_cancel)?.visibility = if (remoteConfig.getBoolean(activity, "premium_cancel_btn", false)) View.VISIBLE else View.GONE

        // Only the first matching name applies. The pro-product branch runs only when no name
        // above matched.
        findViewById<TextView>(R.id.premium_dialog_subtitle_tv).let {
            if (name == "unlockWidget"){
                it?.visibility = View.VISIBLE
                it?.setText(R.string.item_locked_content)
            }else if (name == "previewWidget"){
                it?.visibility = View.VISIBLE
                it?.setText(R.string.item_locked_widget)
                findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
                findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            }else if (name == "previewTheme") {
                it?.visibility = View.VISIBLE
                it?.setText(R.string.item_locked_content)
                findViewById<View>(R.id.premium_banner)?.visibility = View.GONE
                findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            }else if (name == "selectWidget"){
                it?.visibility = View.VISIBLE
                it?.setText(R.string.item_locked_widget)
            }else if (name == "config"){
                // `config` only disables the single column and leaves the subtitle hidden.
                singleNotApplicatable = true
            }else if (name == "feedAd" || name == "bannerAd" || name == "Ads"){
                singleNotApplicatable = true
                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.too_many_ads)
                it?.visibility = View.VISIBLE
                it?.setText(R.string.remove_ads_n_unlock_widget)
            }else if (name == "applyTheme" || name == "configTheme"){
                it?.visibility = View.VISIBLE
                it?.text = activity.getString(R.string.theme_contains_locked_feature)
            }else if (name == "features"){
                it?.visibility = View.VISIBLE
                it?.setText(R.string.feature_require_premium)
            }else if (name == "tooManyVideos"){
                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.tired_of_videos)
                it?.visibility = View.VISIBLE
                it?.setText(R.string.unlock_widget_promotion)
            }else if (name == "landscape"){
                findViewById<ImageView>(R.id.premium_banner)?.setImageResource(com.ss.arison.R.drawable.premium_porsche)
                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.car_mode_locked_title)
                it?.visibility = View.VISIBLE
                it?.setText(R.string.car_mode_locked_subtitle)
            }else if(name == "discount" || name =="freePremium"){
                singleNotApplicatable = true
                hasDiscount = true
                findViewById<TextView>(R.id.premium_dialog_title_tv)?.setText(R.string.go_premium)
                it?.visibility = View.VISIBLE
                it?.setText(R.string.limited_offer)
            }else if (ProductionHelper.isPro()){
                it?.visibility = View.VISIBLE
                it?.setText(R.string.pro_premium_explained)
            }
        }

        // A subscription build always keeps column 0 usable. For example, name "Ads" with
        // `hasSubs` true ends with `singleNotApplicatable` false.
        this.singleNotApplicatable = singleNotApplicatable && !this.hasSubs
        if (Methods.isAdsDisabled()){
            findViewById<View>(R.id.privilege_5)?.visibility = View.GONE
        }
        setCanceledOnTouchOutside(true)
        // Runs before the texts below are set. It colors the VIP column, sets the go-premium label
        // and marks every privilege row as included.
        select(1)
        val col1 = findViewById<CardView>(R.id.premium_selection_single)
        val col2 = findViewById<CardView>(R.id.premium_selection_multiple)
        // With a subscription, column 0 becomes the free-trial monthly plan. Without one, it is
        // the single-item unlock, greyed out and struck through when not applicable.
        if(hasSubs){
            col1?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.free_trial)
            col1?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.monthly_subs)
            col2?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
            col2?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.unlock_all_contents_iap)
        }else {
            col2?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_vip)
            col2?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_vip)
            col1?.findViewById<TextView>(R.id.purchase_title)?.setText(R.string.title_subscribe_single)
            if (this.singleNotApplicatable) {
                findViewById<View>(R.id.privilege_1)?.visibility = View.GONE
                col1?.setCardBackgroundColor(activity.resources.getColor(R.color.backgroundDialogDisabled))
                col1?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.not_applicatable)
                col1?.findViewById<TextView>(R.id.purchase_price)?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            }else {
                col1?.findViewById<TextView>(R.id.purchase_desc)?.setText(R.string.access_single)
            }
        }

        // A pro user cannot change the selection. Tapping the VIP card selects 1, and any other
        // card selects 0.
        val listener = { view: View ->
            if (!Methods.isPro()) {
                if (view.id == R.id.premium_selection_multiple) select(1) else select(0)
            }
        }
        col1?.setOnClickListener(listener)
        col2?.setOnClickListener(listener)
        col1?.findViewById<TextView>(R.id.purchase_price_promotion)?.visibility = View.GONE
        col1?.findViewById<TextView>(R.id.purchase_price_original)?.visibility = View.GONE

        // The four in-app skus are all fetched in one query. Their results are matched by sku id
        // in the callback below.
        val inAppSkus = listOf(BillingConstants.INAPP_SINGLE, BillingConstants.INAPP_VIP, BillingConstants.INAPP_VIP_DISCOUNT, BillingConstants.INAPP_VIP_ORIGINAL)
        log("query skus. has subs: $hasSubs")

        // Sends a separate query only when subscriptions are on. It fills the column-0 price as a
        // per-month string, unless the user is pro.
        fun setupSubsContents(){
            if (hasSubs) {
                billingManager.querySkuDetails(listOf(BillingConstants.SUB_MONTHLY), BillingConstants.SUBS) {
                    it?.let {
                        for (skuItem in it) {
                            SKUS[skuItem.sku] = skuItem
                            if (skuItem.sku == BillingConstants.SUB_MONTHLY && !Methods.isPro()) {
                                col1?.findViewById<TextView>(R.id.purchase_price)?.text = activity.getString(R.string.price_p_month, skuItem.price)
                            }
                        }
                    }
                }
            }
        }

        setupSubsContents()
        // Every returned sku is stored in `SKUS` first, then each one updates its price text. A
        // null list changes nothing.
        billingManager.querySkuDetails(inAppSkus, BillingConstants.INAPP) { skuItems ->
            log("query skus -> ${skuItems?.size}")
            skuItems?.let { list ->
                list.forEach {
                    SKUS[it.sku] = it
                }
                list.forEach {
                    log("sku: ${it.sku}")
                    when(it.sku){
                        // Stores the price in the shared `BillingConstants.PRICE_SINGLE` before
                        // any UI check. In video-promotion mode, the single price goes to the
                        // original-price slot, and only if `displayOriginalPrice` is on.
                        BillingConstants.INAPP_SINGLE -> {
                            BillingConstants.PRICE_SINGLE = it.price
                            if (!hasSubs && !Methods.isPro()){
                                if (forVideoPromotion()){
                                    if (displayOriginalPrice) col1?.findViewById<TextView>(R.id.purchase_price_original)?.text = Html.fromHtml(activity.getString(R.string.promotion_original_price, it.price))
                                }else findViewById<View>(R.id.premium_selection_single)?.findViewById<TextView>(R.id.purchase_price)?.text = it.price
                            }
                        }
                        // The regular VIP price is shown only while the promotion runs and no
                        // discount applies. Otherwise the discount or original sku sets the VIP
                        // price.
                        BillingConstants.INAPP_VIP -> {
                            if (!isPromotionOver() && !hasDiscount){
                                findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(R.id.purchase_price)?.text = it.price
                            }
                        }
                        BillingConstants.INAPP_VIP_DISCOUNT ->{
                            BillingConstants.PRICE_VIP_DISCOUNT = it.price
                            if (hasDiscount) findViewById<View>(R.id.premium_selection_multiple)?.findViewById<TextView>(R.id.purchase_price)?.text = it.price
                        }
                        // Once the promotion is over, the original price becomes the VIP price.
                        // Before that, it is shown as the struck original next to the promotion
                        // price, and the countdown starts.
                        BillingConstants.INAPP_VIP_ORIGINAL ->{
                            BillingConstants.PRICE_VIP_ORIGINAL = it.price
                            val view = findViewById<View>(R.id.premium_selection_multiple)
                            if(isPromotionOver()){
                                view?.findViewById<TextView>(R.id.purchase_price)?.let { v -> v.text = it.price }
                                if (displayCountDown) view?.findViewById<TextView>(R.id.purchase_price_promotion)?.setText(R.string.promotion_is_over)
                            }else {
                                if (displayOriginalPrice)
                                view?.findViewById<TextView>(R.id.purchase_price_original)?.text = Html.fromHtml(activity.getString(R.string.promotion_original_price, it.price))
                                // For name "discount" the countdown cycles instead of ending.
                                if (displayCountDown && !forVideoPromotion()){
                                    startPromotionCountDown(name == "discount",
                                            view?.findViewById<TextView>(R.id.purchase_price_promotion),
                                            findViewById(R.id.last_minute_counting))
                                }
                            }
                        }
                    }
                }
            }
        }
        // Pro users see a grey column 0 with a premium label. This runs right after the queries
        // are sent, so a later single-price callback could only overwrite it for non-pro users.
        if (Methods.isPro()){
            col1?.setCardBackgroundColor(Color.GRAY)
            col1?.findViewById<TextView>(R.id.purchase_price)?.setText(R.string.you_are_premium)
        }

        findViewById<View>(com.ss.a2is.eliseo.R.id.btn_go_premium)?.setOnClickListener {
            PurchaseAnalystics.log(activity, name, "start${if (selection == 0 ) if (hasSubs) "Sub" else "Single" else "VIP"}")
            // Sku choice by example: selection 1 with the promotion running and name "discount"
            // gives INAPP_VIP_DISCOUNT, while selection 1 after the promotion ends gives
            // INAPP_VIP_ORIGINAL. Selection 0 gives SUB_MONTHLY only when `hasSubs` is true.
            val sku = if (selection == 0 ) {
                if (hasSubs) BillingConstants.SUB_MONTHLY else BillingConstants.INAPP_SINGLE
            } else{
                if (isPromotionOver()){
                    BillingConstants.INAPP_VIP_ORIGINAL
                }else {
                    if (name == "discount") BillingConstants.INAPP_VIP_DISCOUNT else BillingConstants.INAPP_VIP
                }
            }

            val eventName = if (selection == 0 ) if (hasSubs) "Sub" else "Single" else "VIP"
            // The purchase is wrapped so it can run right away or be deferred until after login.
            // The purchase type follows from the sku: only SUB_MONTHLY is bought as a
            // subscription.
            val runnable: () -> Unit = {
                val type = if (sku == BillingConstants.SUB_MONTHLY) BillingConstants.SUBS else BillingConstants.INAPP
                billingManager.purchase(activity, sku, type, object : PurchaseItemCallback {
                    override fun onPurchasesUpdated(item: PurchaseItem) {
                        val pDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.writing_purchase_information))
                        onInAppItemPurchased(item, pDialog)
                    }

                    override fun onPurchaseCancelled(item: PurchaseItem?, errorCode: Int) {
                        PurchaseAnalystics.log(activity, name, "cancel$eventName")
                        callback?.onPurchaseCancelled(item, errorCode)
                    }
                })
            }

            // VIP and subscription purchases need a user with a non-empty id, or else a login
            // first when `loginRequiredGoVIP` is set. A single-item purchase in a non-subscription
            // build always runs right away.
            if (selection == 1 || hasSubs) {
                if (userExisted()){
                    runnable.invoke()
                }else {
                    if (loginRequiredGoVIP){
                        PurchaseAnalystics.log(activity, name, "login4VIP")
                        login(runnable)
                    }else runnable.invoke()
                }
            }else runnable.invoke()
        }

        // The cancel notice is posted, so it runs after the `dismiss()` below has started.
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener {
            if ( callback is Callback)
                handler.post { callback?.onCancelClicked() }

            dismiss()
        }
        // Read once here. From then on it changes only through `onUserLoggedIn`.
        user  = UserManager(activity).user

        val btnLogin = findViewById<TextView>(R.id.btn_login)
        if (user == null) {
            log("user is null")
            btnLogin?.text = Html.fromHtml(activity.getString(R.string.login_if_have_account))
            btnLogin?.visibility = View.VISIBLE
            // Logging in from this button sets `status` in `onUserLoggedIn`, and the follow-up
            // closes the dialog when that status is VIP.
            btnLogin?.setOnClickListener {
                login {
                    // a logged-in VIP user has nothing left to buy here
                    if (status == IPremium.Status.PURCHASED_VIP) dismiss()
                }
            }
        }else {
            log("how come user is not null??? ${user?.nickName}")
            btnLogin?.visibility = View.GONE
        }
        PurchaseAnalystics.log(activity, name, "display")
    }

    /**
     * Video promotion is never over. For other names, a zero or past end time counts as over.
     */
    private fun isPromotionOver(): Boolean{
        return if (forVideoPromotion()) false else promotionEndTime < System.currentTimeMillis()
    }

    /**
     * Example: 3,725,000 ms gives 3725 seconds, which is 1 hour, 2 minutes and 5 seconds, so
     * "01:02:05". Hours are not wrapped, so 100 hours prints as "100".
     */
    private fun msToTime(ms: Long): String{
        val sec = (ms/1000).toInt()
        val hours = sec / (3600)
        val minutes = (sec - hours * 3600) / 60
        val seconds = sec % 60

        return "${formatNumber(hours)}:${formatNumber(minutes)}:${formatNumber(seconds)}"
    }
    /**
     * Zero-pads to two digits only. Values of 10 or more print as they are.
     */
    private fun formatNumber(number: Int) = if (number < 10) {
        "0$number"
    } else {
        "$number"
    }

    /**
     * Runs once right away, then reposts itself every second while time remains, updating both the
     * price label and the last-minute text. The runnable is anonymous, so nothing here cancels it
     * when the dialog is dismissed.
     */
    private fun startPromotionCountDown(cycle: Boolean, textView: TextView?, contentTv: TextView?){
        val promotionHandler = Handler()

        object : Runnable{
            override fun run() {
                val remains = promotionEndTime - System.currentTimeMillis()
                if (remains > 0){
                    textView?.let { it.text = activity.getString(R.string.promotion_ends_in, msToTime(remains)) }
                    contentTv?.text = Html.fromHtml(activity.getString(R.string.last_minute_discount_content, msToTime(remains)))
                    promotionHandler.postDelayed(this, 1000L)
                }else{
                    // With `cycle` on, the end time moves forward one hour and the over-text is
                    // not shown.
                    if (cycle) promotionEndTime += 1000L * 60L * 60L
                    else {
                        textView?.let { it.setText(R.string.promotion_is_over) }
                        contentTv?.setText(R.string.promotion_is_over)
                    }
                }
            }
        }.run()
    }

    @Suppress("DEPRECATION")
    private fun getDialogBuilder() : AlertDialog.Builder{
        return AlertDialog.Builder(activity, com.ss.views.R.style.Base_Theme_AppCompat_Dialog)
    }

    /**
     * The store reports a finished purchase here. An invalid order id records a failure and offers
     * an email. A single item is recorded and marked purchased. A VIP purchase sets the local VIP
     * flag at once, then writes the purchase record and the remote VIP state, possibly after a
     * login.
     */
    internal fun onInAppItemPurchased(item: PurchaseItem, pDialog: Dialog){
        log("onInAppItemPurchased")
        // The invalid-order check comes before any local premium state is set, so a rejected order
        // never sets the VIP preference.
        if (!FlavorHelper.isOrderValid(item.orderId)){
            PurchaseAnalystics.log(activity, name, "invalidOrderId")
            updatePurchaseRecord(item, PurchaseItem.ERROR_CODE_INVALID_ID)
            status = IPremium.Status.PURCHASE_FAILED
            handler.post { callback?.onPurchasesUpdated(item) }
            pDialog.dismiss()

            getDialogBuilder()
                    .setTitle(R.string.invalid_id)
                    .setMessage(R.string.failed_to_purchase_invalid_id)
                    .setPositiveButton(R.string.send_email) { dialog, _->
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "Aris Premium Invalid Order id: ${item.orderId}")
                        intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Invalid Order Id")

                        intent.data = Uri.parse("mailto:support@mail.example") // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")

                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)))
                        dialog.dismiss()
                    }
                    .show()
        }else {
            log("valid")
            // The sku-to-event-name mapping treats every sku other than single and monthly as VIP,
            // including the discount and original skus.
            val eventName = when(item.skuId){
                BillingConstants.INAPP_SINGLE -> "Single"
                BillingConstants.SUB_MONTHLY -> "Sub"
                else -> "VIP"
            }

            PurchaseAnalystics.log(activity, name, "update$eventName")
            // A single purchase never writes the user's VIP flag. Its record is saved without
            // waiting for the result.
            if (item.skuId == BillingConstants.INAPP_SINGLE) {
                log("single")
                updatePurchaseRecord(item, PurchaseItem.CODE_SUCCEED)
                pDialog.dismiss()
                status = IPremium.Status.PURCHASED_SINGLE
                handler.post { callback?.onPurchasesUpdated(item) }
                handler.post { displayPromotionDialog() }
            }else{
                log("set VIP")
                // The local VIP flag and the `PremiumChangeEvent` come before any remote write, so
                // the app is unlocked even if the later writes fail.
                bPref.setPremiumVIP(true)
                handler.post { EventBus.getDefault().post(PremiumChangeEvent(true))}

                // With login for VIP disabled, no purchase record is written on this path. The
                // dialog reports success and shows the VIP dialog directly.
                if (disableLoginGoVIP) {
                    status = IPremium.Status.PURCHASED_VIP
                    handler.post {
                        callback?.onPurchasesUpdated(item)
                        pDialog.dismiss()
                        displayVIPDialog()
                    }
                }else if (user == null) handler.post {
                    login {
                        updatePurchaseRecord(item, PurchaseItem.CODE_SUCCEED) { updateVIPStates(item, pDialog = pDialog) }
                    }
                }
                else handler.post {
                    updatePurchaseRecord(item, PurchaseItem.CODE_SUCCEED) { updateVIPStates(item, pDialog = pDialog) }
                }
            }
        }
    }

    /**
     * Once `retry` reaches `MAX_RETRY`, this marks the purchase failed, tells the callback, closes
     * this dialog and offers an error email. It returns true so the caller stops retrying.
     */
    private fun maxRetryReached(item: PurchaseItem, retry: Int): Boolean{
        if (retry >= MAX_RETRY){
            PurchaseAnalystics.log(activity, name, "MaxRetry")
            status = IPremium.Status.PURCHASE_FAILED
            handler.post { callback?.onPurchaseCancelled(item, -203) }
            dismiss()
            getDialogBuilder()
                    .setTitle(R.string.failed)
                    .setMessage(R.string.failed_to_write_purchase_info)
                    .setPositiveButton(R.string.send_email) { dialog, _->
                        val intent = Intent(Intent.ACTION_SENDTO)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, "Error message: [max retry reached]")
                        intent.putExtra(Intent.EXTRA_TITLE, "Aris Premium Error in purchasing VIP")

                        intent.data = Uri.parse("mailto:support@mail.example") // only email apps should handle this
                        intent.putExtra(Intent.EXTRA_SUBJECT, "")

                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)))
                        dialog.dismiss()
                    }
                    .show()
            return true
        }
        return false
    }

    /**
     * The default `pDialog` opens a new progress dialog whenever none is passed. The default
     * `then` marks VIP, closes that progress dialog, shows the VIP dialog and notifies the
     * callback.
     */
    private fun updateVIPStates(item: PurchaseItem,
                                retry: Int = 0,
                                pDialog: Dialog? = ProgressDialog.show(activity,
                                        activity.getString(R.string.loading),
                                        activity.getString(R.string.writing_purchase_information)),
                                then: ()->Unit = {
                                    status = IPremium.Status.PURCHASED_VIP
                                    handler.post {
                                        pDialog?.dismiss()
                                        displayVIPDialog()
                                        callback?.onPurchasesUpdated(item)
                                    }
                                }){
        log("updateing VIP states")
        // With no user there is nothing remote to write, so completion runs right away.
        if (user == null){
            then.invoke()
        }else if (item.skuId != BillingConstants.INAPP_SINGLE){
            val userObject = LeanCloudObject()
            userObject.name = "Users"
            userObject.setObjectId(user!!.id)
            userObject.put("isVIP", true)
            userObject.save(object : ISucceedCallback {
                override fun onFail(msg: String) {
                    log("update purchase failed: $msg")
                    PurchaseAnalystics.log(activity, name, "Retry")
                    // Each failure retries with the same `pDialog`, so only one progress dialog
                    // stays open. The toast shows the retry count before it is incremented.
                    if(!maxRetryReached(item, retry)) {
                        updateVIPStates(item, retry + 1, pDialog)
                        Toast.makeText(activity, activity.getString(R.string.retry_on_failure_to_write_purchase_info, retry), Toast.LENGTH_LONG).show()
                    }else pDialog?.dismiss()
                }

                override fun onSucceed(key: String) {
                    log("update purchase succeed")
                    then.invoke()
                }

            })
        }
    }

    /**
     * Saves one "Purchases" row and reports success or failure to `function` as a boolean. It does
     * not retry on its own.
     */
    internal fun updatePurchaseRecord(item: PurchaseItem, states: Int, function: (Boolean) -> Unit = {}){
        log("updating purchase record....")
        val userObject = LeanCloudObject()
        userObject.name = "Purchases"
        userObject.put("uId", user?.id?:"")
        userObject.put("sku", item.skuId)
        userObject.put("price", item.price)
        userObject.put("states", states)
        userObject.put("version", Methods.getVersionName())
        userObject.put("packageName", activity.packageName)
        userObject.put("orderId", item.orderId)
        // A missing user id or `original` value is stored as an empty string instead of null.
        userObject.put("original", bPref.original?:"")
        log("update purchase: ${user?.id}, ${item.skuId}")
        userObject.save(object : ISucceedCallback {
            override fun onFail(msg: String) {
                function.invoke(false)
            }

            override fun onSucceed(key: String) {
                function.invoke(true)
            }
        })
    }

    /**
     * Shows the VIP confirmation on a separate dialog and then dismisses this one, which fires the
     * dismiss listener with the current `status`.
     */
    internal fun displayVIPDialog(){
        PurchaseAnalystics.log(activity, name, "displayVIPDialog")
        val dialog = Dialog(activity, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_became_vip)
        dialog.show()
        //post purchase needed action here is flavor
        FlavorHelper.setupVIPDialog(dialog)
        // Dismissing here triggers `dismissCallback`, so `status` has to be set before this runs.
        dismiss()
    }

    private fun displayPromotionDialog(){
    }

    internal fun onPurchaseFailed(){
    }

    /**
     * A user counts as existing only with a non-null, non-empty id.
     */
    private fun userExisted(): Boolean = user?.id?.isNotEmpty()?:false

    /**
     * Only stores the follow-up and opens the login screen. The follow-up runs later from
     * `onUserLoggedIn`, and only while this dialog is registered on EventBus.
     */
    private fun login(loginRunnable:()->Unit){
        this.loginRunnable = loginRunnable
        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
    }

    @Suppress("unused")
    @Subscribe
    fun onUserLoggedIn(event: UserLoginEvent){
        // A non-null user hides the login button, sets `status` and stores the user. In both
        // branches the stored follow-up runs, so a deferred purchase continues even when login
        // yields no user.
        if (event.user != null){
            findViewById<View>(R.id.btn_login)?.visibility = View.GONE
            status = when {
                // `or` on Booleans evaluates both sides, so either flag is enough to count the
                // user as VIP.
                event.user!!.isPremium or event.user!!.isVIPPremium -> {
                    IPremium.Status.PURCHASED_VIP
                }
                else -> IPremium.Status.LOGGED_IN
            }
            user = event.user


            loginRunnable.invoke()
        }else {
            loginRunnable.invoke()
        }


    }

    /**
     * Chainable, but it only affects views already inflated, so it works only after construction.
     */
    fun setPremiumTitle(stringId : Int): PremiumDialog{
        findViewById<TextView>(R.id.go_premium_title)?.setText(stringId)
        return this
    }

    fun setPremiumButton(stringId: Int) : PremiumDialog{
        findViewById<TextView>(com.ss.a2is.eliseo.R.id.btn_go_premium)?.setText(stringId)
        return this
    }

    /**
     * Ignores a no-op selection and any attempt to pick a disabled single column. Otherwise it
     * recolors both cards and restyles each privilege row: rows are struck through with a cross
     * for the single plan in a non-subscription build, and ticked for the VIP plan or a
     * subscription.
     */
    private fun select(col: Int){
        if (singleNotApplicatable && col == 0) return
        if (selection == col) return

        val container = findViewById<ViewGroup>(R.id.privilege_group)
        val col1 = findViewById<CardView>(R.id.premium_selection_single)
        val col2 = findViewById<CardView>(R.id.premium_selection_multiple)

        if (col == 0) {
            if (!hasSubs) findViewById<TextView>(com.ss.a2is.eliseo.R.id.btn_go_premium)?.setText(R.string.unlock)
            col1?.setCardBackgroundColor(activity.resources.getColor(R.color.blue))
            col2?.setCardBackgroundColor(activity.resources.getColor(R.color.backgroundDialogDescend))
        }else {
            findViewById<TextView>(com.ss.a2is.eliseo.R.id.btn_go_premium)?.setText(R.string.go_premium)
            col1?.setCardBackgroundColor(activity.resources.getColor(R.color.backgroundDialogDescend))
            col2?.setCardBackgroundColor(activity.resources.getColor(R.color.blue))
        }

        // Starts at index 1, so the first child of the privilege group is left unstyled. Each
        // later child must be a ViewGroup with an ImageView first and a TextView second, or the
        // casts throw.
        for (index in 1 until (container?.childCount ?: 0)) {
            val parent = container!!.getChildAt(index) as ViewGroup
            val icon = parent.getChildAt(0) as ImageView
            val text = parent.getChildAt(1) as TextView
            if (col == 0 && !hasSubs) {
                text.setTextColor(activity.resources.getColor(com.ss.arison.R.color.gray))
                text.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

                icon.setImageResource(R.drawable.ic_premium_cross)
            } else {
                text.setTextColor(activity.resources.getColor(com.ss.arison.R.color.white))
                text.paint.flags = 0
                icon.setImageResource(R.drawable.ic_premium_tick)
            }
        }

        // Updated last, so the early return above compares against the previous column.
        selection = col
    }

    /**
     * Slides `from` out to the right while `to` slides in from its own width and fades in. The
     * call does nothing if either view is null.
     */
    private fun animate(from: View?, to: View?){
        if (from == null || to == null) return
        from.animate().setDuration(200).alpha(0f).setInterpolator(DecelerateInterpolator())
                .translationX(from.width.toFloat())
                .setListener(object : AnimatorListenerAdapter() {})
                .start()
        to.alpha = 0f
        to.translationX = to.width.toFloat()
        to.visibility = View.VISIBLE
        to.animate().setDuration(200).alpha(1f).setInterpolator(DecelerateInterpolator())
                .translationX(0f)
                .start()
    }

    /**
     * Every message from this dialog goes out under the tag "BillingDialog".
     */
    private fun log(msg: String) = Logger.d("BillingDialog", msg)
}
