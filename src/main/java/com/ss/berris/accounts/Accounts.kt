/*
 * Handles account sign-in and redeem codes, both backed by cloud queries. LoginActivity builds its
 * layout in code; its button signs in, reads the user's cloud "Users" record for premium and VIP
 * flags, stores the resulting UserInfo in UserManager and finishes. Finishing posts UserLoginEvent
 * whether or not sign-in happened. RedeemPremiumHelper checks a code against "RedeemCodes", marks
 * it used, turns on VIP in BerrisPreference, posts PremiumChangeEvent and shows the outcome in a
 * dialog that end() dismisses.
 */
package com.ss.berris.accounts

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import cloud.Cloud
import com.ss.berries.R
import com.ss.berris.billings.PremiumChangeEvent
import com.ss.berris.impl.BerrisPreference
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import org.greenrobot.eventbus.EventBus
import signin.SignIn
import java.io.IOException

/** Leaving posts UserLoginEvent with the signed-in user, or null. */
class LoginActivity : Activity() {
    private var user: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // The title falls back to the login prompt when no TITLE extra was given. The content
        // defaults to 0, and a 0 resource is skipped, so start(context) shows only the title.
        for (res in listOf(intent.getIntExtra(TITLE, R.string.login_to_access_your_premiumship), intent.getIntExtra(CONTENT, 0))) {
            if (res != 0) layout.addView(TextView(this).apply { setText(res) })
        }
        layout.addView(Button(this).apply {
            id = R.id.btn_ok
            setText(R.string.premium_sign_in)
            setOnClickListener { signIn() }
        })
        setContentView(layout)
    }

    private fun signIn() {
        val account = SignIn.signIn(this)
        // Fetches every Users record and matches objectId to the account id locally. With no
        // match, record is null and both flags below become false.
        val record = Cloud.Query(this, "Users").find().find { it.getString("objectId") == account.id }
        user = UserInfo(account.id, account.nickName, record?.optBoolean("isPremium") == true,
                record?.optBoolean("isVIP") == true, packageName)
        UserManager(this).user = user
        finish()
    }

    /**
     * Posting here rather than in signIn means a back press also notifies listeners, with a null
     * user.
     */
    override fun finish() {
        EventBus.getDefault().post(UserLoginEvent(user))
        super.finish()
    }

    companion object {
        private const val TITLE = "title"
        private const val CONTENT = "content"

        fun start(context: Context) = context.startActivity(Intent(context, LoginActivity::class.java))

        fun start(context: Context, titleRes: Int, contentRes: Int) = context.startActivity(
                Intent(context, LoginActivity::class.java).putExtra(TITLE, titleRes).putExtra(CONTENT, contentRes))
    }
}

/** A valid unused code among the cloud "RedeemCodes" objects is used up and makes the user VIP. */
class RedeemPremiumHelper(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun redeem(code: String) {
        val message = try {
            // A code matches only if it is not marked used; among duplicates, the first unused one
            // is taken.
            val found = Cloud.Query(activity, "RedeemCodes").find().find { it.optString("code") == code && !it.optBoolean("used") }
            if (found == null) R.string.premium_bad_code else {
                Cloud.save(activity, "RedeemCodes", found.getString("objectId"), mapOf("used" to true))
                BerrisPreference(activity).setPremiumVIP(true)
                EventBus.getDefault().post(PremiumChangeEvent(true))
                R.string.premium_vip
            }
        } catch (e: IOException) {
            R.string.failed
        }
        // The dialog is kept so end() can dismiss it; a second redeem replaces the reference, so
        // only the latest dialog can be dismissed.
        dialog = AlertDialog.Builder(activity).setMessage(message).show()
    }

    fun end() {
        dialog?.dismiss()
    }
}
