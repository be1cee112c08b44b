// Stand-in for the ad network SDK: full-screen ads fill at once with no network and play on a
// dialog for PLAY_MS; an ad played to the end completes (the reward), then closes itself.
package adnetwork

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.widget.TextView

class FullScreenAd(private val activity: Activity) {
    interface Listener {
        fun onLoaded() {}
        fun onFailed(code: Int) {}
        fun onOpened() {}
        fun onCompleted() {}
        fun onClosed() {}
    }

    var listener: Listener = object : Listener {}
    var isLoaded = false
        private set

    fun load() {
        if (noFill) listener.onFailed(ERROR_NO_FILL)
        else {
            isLoaded = true
            listener.onLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(TextView(activity).apply { text = "Ad" })
        val end = Runnable {
            listener.onCompleted()
            dialog.dismiss()
        }
        dialog.setOnDismissListener {
            handler.removeCallbacks(end)
            listener.onClosed()
        }
        dialog.show()
        listener.onOpened()
        handler.postDelayed(end, PLAY_MS)
    }

    companion object {
        const val PLAY_MS = 3000L
        const val ERROR_NO_FILL = 3
        private val handler = Handler(Looper.getMainLooper())

        /** Set to make every load fail as an unfilled request does. */
        var noFill = false
    }
}
