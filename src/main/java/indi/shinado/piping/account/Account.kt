/*
 * Holds the signed-in user's profile and an event that carries it. UserManager keeps the profile
 * in the private "user" preferences file, so it survives restarts.
 */
package indi.shinado.piping.account

import android.content.Context

class UserInfo(val id: String?, val nickName: String, val isPremium: Boolean, val isVIPPremium: Boolean, val packageName: String)

class UserLoginEvent(val user: UserInfo?)

/** The signed-in user, kept on this device. */
class UserManager(context: Context) {
    private val sp = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    /**
     * A stored user exists only when nickName is present. A missing id reads back as null, and a
     * missing packageName reads back as empty.
     */
    var user: UserInfo?
        get() = if (!sp.contains("nickName")) null else UserInfo(sp.getString("id", null), sp.getString("nickName", "")!!,
                sp.getBoolean("isPremium", false), sp.getBoolean("isVIPPremium", false), sp.getString("packageName", "")!!)
        set(u) {
            // The clear runs first, so setting null erases the file, and setting a user leaves no
            // key from an earlier write.
            val e = sp.edit().clear()
            if (u != null) e.putString("id", u.id).putString("nickName", u.nickName).putBoolean("isPremium", u.isPremium)
                    .putBoolean("isVIPPremium", u.isVIPPremium).putString("packageName", u.packageName)
            e.apply()
        }
}
