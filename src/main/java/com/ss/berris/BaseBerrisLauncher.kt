/*
 * Adds EventBus registration for the console's lifetime, script execution through pipeManager, and
 * push notifications printed into the terminal's output.
 */
package com.ss.berris

import android.os.Bundle
import android.widget.TextView
import com.ss.aris.open.console.impl.AdvanceConsole
import indi.shinado.piping.bridge.IPushNotification
import indi.shinado.piping.bridge.IScriptExecutor
import org.greenrobot.eventbus.EventBus

abstract class BaseBerrisLauncher : AdvanceConsole(), IScriptExecutor, IPushNotification {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration follows super.onCreate so the views exist before events arrive; EventBus
        // throws if the class has no @Subscribe methods, so subclasses must declare some.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /** Puts the terminal's look back to its defaults; records, points and flags stay. */
    fun reset() = configurations.resetLook()

    /**
     * A script that doesn't parse or names no known pipe does nothing.
     */
    override fun execute(script: String) {
        pipeManager.getPipeByScript(script)?.startExecution()
    }

    /**
     * Only title and body are shown, as one printed line; a tap runs onClick.
     */
    override fun displayNotification(title: String, body: String, link: String, action: Int, image: String?, onClick: () -> Unit) {
        print(TextView(that).apply {
            text = "$title: $body"
            setOnClickListener { onClick() }
        })
    }
}
