/*
 * Shows a single URL full-screen in a bare WebView. start puts the URL in the "url" extra;
 * onCreate reads that extra, and the !! throws if the activity is launched without it.
 */
package com.ss.berris.news

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

class WebviewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url")!!) })
    }

    companion object {
        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, WebviewActivity::class.java).putExtra("url", url))
        }
    }
}
