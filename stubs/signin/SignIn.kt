// Stand-in for the sign-in service: signs in the one local account of this device (a stable id and a nickname).
package signin

import android.content.Context
import java.util.UUID

object SignIn {
    class Account(val id: String, val nickName: String)

    fun signIn(context: Context): Account {
        val sp = context.getSharedPreferences("signin", Context.MODE_PRIVATE)
        val id = sp.getString("id", null)
                ?: UUID.randomUUID().toString().replace("-", "").also { sp.edit().putString("id", it).apply() }
        return Account(id, "user" + id.take(6))
    }
}
