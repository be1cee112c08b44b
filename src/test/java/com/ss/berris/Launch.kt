package com.ss.berris

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.ss.berris.home.Home
import com.ss.terminal.A3isTerminalHome
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

val app: Context get() = RuntimeEnvironment.getApplication()

/** Starts Home as the system would and lets its first posts run; earlier Homes no longer hear events. */
fun launch(intent: Intent? = null): ActivityController<Home> {
    // Clearing EventBus's static default instance makes the next getDefault() build a new bus.
    // Homes registered on the old bus hear nothing posted afterwards.
    EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(Home::class.java, intent).setup().also { idle() }
}

/**
 * Runs main-looper tasks due within ms of fake time. With 0 it runs only what is due now.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Sets a remote flag as a fetch would. */
fun remote(key: String, value: Any) = app.getSharedPreferences("remote_config", 0).edit().apply {
    // Booleans and Ints keep their type and everything else is stored as its string. commit()
    // writes before returning.
    when (value) {
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        else -> putString(key, value.toString())
    }
}.commit()

/**
 * Throws ClassCastException if Home is hosting some other screen.
 */
val Home.terminal get() = mRemoteActivity as A3isTerminalHome
