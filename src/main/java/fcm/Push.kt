/*
 * The title, body, link and action code of a push message, the named action codes, and the event
 * that carries a payload with an optional image.
 */
package fcm

class FcmPayload(val title: String, val body: String, val link: String, val action: Int) {
    companion object {
        const val ACTION_UNLOCK = 1
        const val ACTION_THEMES = 2
        const val ACTION_NEW_THEME2_HOT_FIX = 3
        const val ACTION_MEMORY = 4
        const val ACTION_APPLY_THEME = 5
    }
}

class PushNotificationEvent(val payload: FcmPayload, val image: String? = null)
