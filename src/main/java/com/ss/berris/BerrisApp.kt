/*
 * Sets the global app context, initializes ActiveAndroid and registers the push receiver, in that
 * order, when the process starts.
 */
package com.ss.berris

import android.app.Application
import android.content.Context
import com.activeandroid.ActiveAndroid
import fcm.PushReceiver
import push.PushService

class BerrisApp : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        ActiveAndroid.initialize(this)
        PushService.register(PushReceiver(this))
    }

    companion object {
        /**
         * A lateinit: reading it before onCreate sets it throws.
         */
        lateinit var app: Context
    }
}
