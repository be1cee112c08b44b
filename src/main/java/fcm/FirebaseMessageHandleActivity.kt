package fcm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ss.berris.home.Home
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.news.WebviewActivity
import org.greenrobot.eventbus.EventBus
import push.PushService

/** Opens a tapped push: its link, or Home with its action as the flag. */
class FirebaseMessageHandleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing link becomes empty, so the Home branch runs.
        val link = intent.getStringExtra("link") ?: ""
        if (link.isNotEmpty()) WebviewActivity.start(this, link)
        else startActivity(Intent(this, Home::class.java).putExtra("flag", intent.getIntExtra("action", 0)))
        // Finished on every path, so this activity never stays on the back stack.
        finish()
    }

    companion object {
        /**
         * These extra names must match the ones onCreate reads.
         */
        fun getIntent(context: Context, payload: FcmPayload): Intent = Intent(context, FirebaseMessageHandleActivity::class.java)
                .putExtra("link", payload.link).putExtra("action", payload.action)
    }
}

/** Takes each push message (keys title, body, link, action, image) to the app as a PushNotificationEvent. */
class PushReceiver(private val context: Context) : PushService.Receiver {
    override fun onMessageReceived(data: Map<String, String>) {
        // The receive time is saved before the event is posted, so subscribers already see the new
        // time.
        BerrisPreference(context).setReceivePushTime(System.currentTimeMillis())
        // Missing keys become empty strings. An absent or non-numeric action becomes 0, which no
        // FcmPayload constant uses.
        val payload = FcmPayload(data["title"] ?: "", data["body"] ?: "", data["link"] ?: "", data["action"]?.toIntOrNull() ?: 0)
        EventBus.getDefault().post(PushNotificationEvent(payload, data["image"]))
    }
}
