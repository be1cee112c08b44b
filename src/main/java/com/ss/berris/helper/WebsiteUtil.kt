/*
 * Opens URLs and email drafts through system intents.
 */
package com.ss.berris.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ss.berries.R

object WebsiteUtil {
    /**
     * Any URI that Uri.parse accepts goes to ACTION_VIEW; if no app handles it, startActivity
     * throws.
     */
    fun start(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    fun sendEmail(context: Context, to: String, subject: String, body: String) {
        // ACTION_SENDTO with mailto data limits handlers to email apps, and the chooser asks the
        // user every time.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)))
    }
}
