/*
 * PipeManager owns one AppPipe, WidgetPipe and ConfigPipe and searches them in that order,
 * concatenating their matches. Each BasePipe turns a query into Pipes whose arguments string
 * encodes the target, and its execute decodes that string again. Scripts take another route:
 * getPipeByScript parses a PRI, copies the default pipe of the base pipe with the matching id and
 * sets the executable as its arguments. ScriptConvertor builds such scripts for widgets.
 */
package com.ss.aris.open.pipes.impl

import android.content.Intent
import android.widget.Toast
import com.ss.aris.open.console.impl.AdvanceConsole
import com.ss.aris.open.pipes.entity.BasePipe
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.aris.open.pipes.pri.PRI
import com.ss.arison.plugins.PluginFactory
import com.ss.berries.R
import com.ss.berris.configs.StartConfigEvent
import indi.shinado.piping.bridge.IConfigBridge
import org.greenrobot.eventbus.EventBus

class PipeManager(console: AdvanceConsole) {
    private val basePipes = listOf(AppPipe(console), WidgetPipe(console), ConfigPipe(console))

    /**
     * Throws NoSuchElementException when no base pipe has the id.
     */
    fun getBasePipeById(id: Int): BasePipe = basePipes.first { it.id == id }

    fun search(input: String): List<Pipe> = basePipes.flatMap { it.search(input) }

    fun getPipeByScript(script: String): Pipe? = PRI.parse(script)?.let { pri ->
        basePipes.firstOrNull { it.id == pri.id }?.let { Pipe(it.defaultPipe).apply { setExecutable(pri.executable) } }
    }
}

/** The installed apps: lists the launchable ones and launches the chosen one. */
class AppPipe(private val console: AdvanceConsole) : BasePipe(5, "apps") {
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * Queries the launcher activities on every search, leaves out this app, and keeps labels that
     * contain the input, ignoring case.
     */
    override fun search(input: String): List<Pipe> {
        val pm = console.that.packageManager
        return pm.queryIntentActivities(launcher, 0)
                .filter { it.activityInfo.packageName != console.that.packageName }
                .map { Pipe(id, it.loadLabel(pm).toString(), this).apply { arguments = "${it.activityInfo.packageName}/${it.activityInfo.name}" } }
                .filter { it.displayName!!.contains(input, true) }
    }

    override fun execute(pipe: Pipe) {
        // Arguments are "package/class", e.g. "a.b/a.b.Main" gives "a.b" and "a.b.Main"; a string
        // without "/" makes the destructuring throw IndexOutOfBoundsException.
        val (pkg, cls) = pipe.arguments.split("/")
        console.that.startActivity(Intent(launcher).setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** The widgets: `?widgetId=N` shows widget N in the terminal, or tells that it is locked. */
class WidgetPipe(private val console: AdvanceConsole) : BasePipe(58, "widgets") {
    override fun search(input: String): List<Pipe> = PluginFactory.widgets
            .filter { it.value.contains(input, true) }
            .map { Pipe(id, it.value, this).apply { arguments = "?widgetId=${it.key}" } }

    override fun execute(pipe: Pipe) {
        // "?widgetId=55" yields 55; a missing or non-numeric id does nothing, and a locked widget
        // only shows a toast.
        pipe.arguments.substringAfter("widgetId=", "").toIntOrNull()?.let {
            if (PluginFactory.isLocked(console.that, it)) Toast.makeText(console.that, R.string.config_widget_locked, Toast.LENGTH_SHORT).show()
            else console.print(PluginFactory.createView(console.that, it))
        }
    }
}

/** The config entries: running one opens that config (StartConfigEvent). */
class ConfigPipe(private val console: AdvanceConsole) : BasePipe(7, "config") {
    /**
     * The entry at index i gets arguments WALLPAPER + i, e.g. the third entry WALLPAPER + 2, which
     * execute posts as the StartConfigEvent value.
     */
    override fun search(input: String): List<Pipe> = console.that.resources.getStringArray(R.array.config_entries)
            .mapIndexed { i, name -> Pipe(id, name, this).apply { arguments = "${IConfigBridge.WALLPAPER + i}" } }
            .filter { it.displayName!!.contains(input, true) }

    override fun execute(pipe: Pipe) = EventBus.getDefault().post(StartConfigEvent(pipe.arguments.toInt()))
}

object ScriptConvertor {
    fun getScript(widgetId: Int, analytics: String): String =
            PRI("pipe").addId(58).addExecutable("?widgetId=$widgetId").toString()
}
