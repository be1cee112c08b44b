/*
 * Maps widget ids to names, decides which are locked and builds each widget as a TextView with a
 * fresh reading. The console's showSlot and WidgetPipe check isLocked before calling createView.
 */
package com.ss.arison.plugins

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Environment
import android.os.StatFs
import android.view.View
import android.widget.TextView
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.impl.Methods
import indi.shinado.piping.config.InternalConfigs
import java.text.DateFormat
import java.util.Date

object PluginFactory {
    /** The widgets by id; premium ones are locked while the plugins are locked. */
    val widgets = linkedMapOf(54 to "memory", 55 to "battery", 56 to "clock", 57 to "storage")
    private val premiumWidgets = setOf(56, 57)

    /** The widgets that a floating window slot shows. */
    val floatingWindows = listOf(55, 56)

    /**
     * Only 56 and 57 can lock, and only while plugins are locked, the user is not pro and widgets
     * were not unlocked for free; e.g. 55 is never locked.
     */
    fun isLocked(context: Context, id: Int): Boolean = id in premiumWidgets && InternalConfigs(context).isPluginsLocked
            && !Methods.isPro() && !BerrisPreference(context).isUnlockWidget4Free

    /**
     * The text is "<name>: <reading>", read anew on every call.
     */
    fun createView(context: Context, id: Int): View = TextView(context).apply {
        text = "${widgets[id]}: " + when (id) {
            // shr 20 turns bytes into MiB, e.g. 4294967296 bytes gives 4096.
            54 -> ActivityManager.MemoryInfo().let {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
                "${it.availMem shr 20}/${it.totalMem shr 20} MB"
            }
            55 -> context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    ?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0).toString() + "%"
            56 -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
            else -> StatFs(Environment.getDataDirectory().path).let { "${it.availableBytes shr 20}/${it.totalBytes shr 20} MB" }
        }
    }
}
