/*
 * Drives the terminal-style home screen. It loads three user-point counters on init and writes
 * them back on pause. It builds the terminal typeface from assets once the layout is set. After
 * the start-up animation, or in its place, it opens each configured widget through pipe 58,
 * waiting until the system is ready. When a default theme is applied, it writes colours, icon
 * pack, start-up items and keyboard style from a SingleTheme into configurations and announces
 * each change on the EventBus.
 */
package com.ss.terminal

import android.graphics.Typeface
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.sofaking.iconpack.IconPackApplyEvent
import com.ss.aris.KeyboardTheme
import com.ss.aris.SingleTheme
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.aris.open.console.impl.AdvanceConsole
import com.ss.aris.open.console.impl.ITab
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.aris.open.pipes.pri.PRI
import com.ss.aris.open.util.FileUtil
import com.ss.arison.R
import com.ss.arison.StartPipeEvent
import com.ss.arison.a3is.A3isTutorialLauncher
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.arison.plugins.PluginFactory
import com.ss.berris.IAds
import com.ss.berris.IKeyboardV26
import com.ss.berris.ISystemWallpaper
import com.ss.berris.LongClickable
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.news.WebviewActivity
import com.ss.berris.themes.ThemeHelper
import com.ss.common.util.CommonUtil
import com.ss.views.TerminalLineView

import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.console.io.IOHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class A3isTerminalHome : A3isTutorialLauncher(), ITextureAris, IKeyboardV26, LongClickable, ISystemWallpaper, IAds {

    /**
     * Lateinit: assigned in setContentView and replaced in onTerminalFontChange. Calling
     * getTypeface before setContentView throws UninitializedPropertyAccessException.
     */
    private lateinit var TYPEFACE: Typeface
    private var banner_place_holder: ViewGroup? = null

    /**
     * In-memory copies of the "hits", "exe" and "coins" user points. They are loaded in
     * onInitCreate and saved in onPause.
     */
    private var hits = 0
    private var executions = 0
    private var coins = 0

    /**
     * Supplies the default colours, typeface name, extras JSON and start-up item list used across
     * this class.
     */
    private val theme: SingleTheme = SingleTheme()

    override fun onInitCreate() {
        super.onInitCreate()

        // The default theme is applied here only when configurations report first use of the
        // "check_default_theme" key, and only if ThemeHelper returns one.
        if (configurations.isFirstTimeUsing("check_default_theme")) {
            ThemeHelper.getDefaultTheme(that)?.let {
                ApplyThemeHelper.applyTheme(that, it, "")
            }
        }

        hits = configurations.getUserPoints("hits")
        executions = configurations.getUserPoints("exe")
        coins = configurations.getUserPoints("coins")
    }

    override fun getBannerPlaceHolder(): ViewGroup? {
        // Looked up lazily and cached. If the lookup throws, the field stays null and the next
        // call tries again.
        if (banner_place_holder == null) {
            try {
                banner_place_holder = findViewById(com.ss.berries.R.id.banner_placeholder)
            } catch (ignore: Exception) {
            }
        }
        return banner_place_holder
    }

    override fun setContentView() {
        setContentView(R.layout.home_terminal)

        // The asset path comes from configurations, with the theme's typeface name as the
        // argument. getTypeface relies on this assignment.
        TYPEFACE = Typeface.createFromAsset(that.assets, configurations.getTerminalTypeface(theme.typeface))
    }

    override fun onPause() {
        super.onPause()

        configurations.updateUserPoints("hits", hits)
        configurations.updateUserPoints("exe", executions)
        configurations.updateUserPoints("coins", coins)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onEnter(pipe: Pipe?, method: String?) {
        super.onEnter(pipe, method)
    }

    override fun doBeforeExecute(execute: AdvanceConsole.DoBeforeExecute?) {
        // Waits 1000 ms, then shows one floating-window slot at the index given by
        // CommonUtil.getRandom(size, 0), then continues the execution. The slot is shown even when
        // execute is null.
        handler.postDelayed({
            PluginFactory.floatingWindows.apply {
                showSlot(this[CommonUtil.getRandom(size, 0)])
            }
            execute?.then()
        }, 1000)
    }

    override fun onThemeApplied(method: String, preview: String) {
        super.onThemeApplied(method, preview)
    }

    override fun onConfigChanged() {
        super.onConfigChanged()
    }

    override fun getDefaultTextColor(type: ITextureAris.ColorType): Int {
        // Colours for app, contact, pipe and theme come from SingleTheme. The terminal bar and
        // background colours come from resources, and every other type falls back to the parent.
        return when (type) {
            ITextureAris.ColorType.APP -> theme.colorApp
            ITextureAris.ColorType.CONTACT -> theme.colorContact
            ITextureAris.ColorType.PIPE -> theme.colorPipe
            ITextureAris.ColorType.THEME -> theme.colorTheme
            ITextureAris.ColorType.TERMINAL_BAR->that.resources.getColor(com.ss.berries.R.color.terminal_bar_color)
            ITextureAris.ColorType.TERMINAL_BACKGROUND->that.resources.getColor(com.ss.berries.R.color.terminal_console_color)
            else -> super.getDefaultTextColor(type)
        }
    }

    override fun setupThemeColor(color: Int) {
        super.setupThemeColor(color)
        // Keeps the result divider line and its two labels in the theme colour.
        findViewById<TerminalLineView>(R.id.result_div_lv).setColor(color)
        findViewById<TextView>(R.id.result_div_tv1).setTextColor(color)
        findViewById<TextView>(R.id.result_div_tv2).setTextColor(color)
    }

    private fun displayStartUpItems() {
        // Polls every 750 ms until the system is ready, so widgets are never opened early.
        if (!isSystemReady) {
            handler.postDelayed({
                displayStartUpItems()
            }, 750)
            return
        }
        // Splits the semicolon list and drops empty pieces. For example, "3;;7;" gives [3, 7]; a
        // non-numeric piece makes toInt throw.
        configurations.startUpItems.split(";").let { items ->
            log("start item: $items")
            ArrayList<Int>().apply {
                items.forEach {
                    if (it.isNotEmpty()) add(it.toInt())
                }
            }
        }.apply {
            // each widget is opened through pipe 58, one after another
            forEachIndexed { index, it ->
                handler.postDelayed({
                    // A fresh Pipe built from base pipe 58's default pipe, with the widget id as
                    // executable. Widget i opens at 600 × (i+1) ms, so [3, 7] run at 600 and 1200
                    // ms.
                    Pipe(pipeManager.getBasePipeById(58).defaultPipe).apply {
                        setExecutable("?widgetId=$it")
                        startExecution()
                    }
                }, 600L * (index + 1))
            }
        }
    }

    /**
     * Receives the scripts posted by doApplyDefaultTheme. If no pipe matches the script, nothing
     * happens.
     */
    @Subscribe
    fun onStartPipeEvent(event: StartPipeEvent) {
        pipeManager.getPipeByScript(event.script)
                ?.startExecution()
    }

    override fun startWithAnimation(then: () -> Unit) {
        log("A3T stat with animate")
        super.startWithAnimation {
            log("A3T console view start finish")
            setupDock()

            displayStartUpItems()

            // The first label is made visible from the line's completion callback; the second
            // follows 300 ms later. then() is invoked right after the line animation is started
            // and does not wait for it.
            findViewById<TerminalLineView>(R.id.result_div_lv).start {
                animate(findViewById(R.id.result_div_tv1)) {
                    animate(findViewById(R.id.result_div_tv2), 300)
                }
            }
            then()
        }
    }

    override fun startWithoutAnimation() {
        super.startWithoutAnimation()
        // Same end state as the animated path, with no delays: both labels are fully opaque and
        // start-up items are opened.
        findViewById<TerminalLineView>(R.id.result_div_lv).start {}
        findViewById<View>(R.id.result_div_tv1).alpha = 1f
        findViewById<View>(R.id.result_div_tv2).alpha = 1f

        displayStartUpItems()
    }

    override fun getTypeface(): Typeface {
        return TYPEFACE
    }

    override fun onTerminalFontChange(typeface: Typeface) {
        super.onTerminalFontChange(typeface)

        // Pushes the new font to every text surface: input, indicator, IOHelper (only if it is
        // Configurable), display view and dock.
        typeface.apply {
            TYPEFACE = this

            inputDisplay.typeface = this
            indicatorTv.typeface = this
            if (mIOHelper is IOHelper.Configurable) {
                (mIOHelper as IOHelper.Configurable).setTypeface(this)
            }
            displayView?.typeface = this

            notifyDock()
        }
    }

    private fun animate(view: View, delay: Long = 0, then: () -> Unit = {}) {
        // Only the alpha change is delayed; then() always runs at once.
        if (delay > 0)
            Handler().postDelayed({
                view.alpha = 1f
            }, delay)
        else
            view.alpha = 1f
        then()
    }

    override fun start(url: String) {
        WebviewActivity.start(that, url)
    }

    override fun onInstalled() {
        super.onInstalled()

        // Applies the bundled theme.json, if the asset exists, when installation completes.
        FileUtil.getStringFromAssets(that, "theme.json")?.let {
            ApplyThemeHelper.applyTheme(that, it, "")
        }
    }

    override fun noFreeUnlock() {
        super.noFreeUnlock()

        doApplyDefaultTheme()
    }

    private fun doApplyDefaultTheme() {
        // An unlocked theme takes priority and ends the method early. Otherwise the SingleTheme
        // defaults below are applied.
        ThemeHelper.getUnlockedTheme(that)?.let {
            ApplyThemeHelper.applyTheme(that, it, "", true)
            return
        }

        if (theme.extras.isNotEmpty()) {
            // Malformed extras throw JSONException here. Each key is read only if present.
            JSONObject(theme.extras).apply {
                if (has("iconPack")) {
                    val pack = getString("iconPack")
                    configurations.setIconPack(pack)
                }

                if (has("iconPackColor")) {
                    val applyColor = getBoolean("iconPackColor")
                    configurations.setIconPackApplyColor(applyColor)
                }

                // Posted whenever extras are non-empty, even if neither icon-pack key was set.
                EventBus.getDefault().post(IconPackApplyEvent())
            }
        }

        setTextColor(configurations, ITextureAris.ColorType.BASE, theme.colorBase)
        setTextColor(configurations, ITextureAris.ColorType.THEME, theme.colorTheme)
        setTextColor(configurations, ITextureAris.ColorType.PIPE, theme.colorPipe)
        setTextColor(configurations, ITextureAris.ColorType.APP, theme.colorApp)
        setTextColor(configurations, ITextureAris.ColorType.CONTACT, theme.colorContact)

        log("start item: ${theme.items}")
        if (theme.items.isNotEmpty()){
            // Saved so later starts open these widgets through displayStartUpItems. Each widget is
            // also opened now via a StartPipeEvent that onStartPipeEvent handles.
            configurations.setStartUpItems(theme.items)

            theme.items.split(";").let { items ->
                ArrayList<Int>().apply {
                    items.forEach {
                        if (it.isNotEmpty()) add(it.toInt())
                    }
                }
            }.apply {
                forEach {
                    PRI("pipe")
                            .addId(58)
                            .addExecutable("?widgetId=$it")
                            .toString()
                            .apply { EventBus.getDefault().post(StartPipeEvent(this)) }
                }
            }
        }

        // shouldApplyKeyboardStyle returns true, so the keyboard theme is always written and
        // announced.
        if (shouldApplyKeyboardStyle()) {
            KeyboardTheme().apply {
                configurations.setKeyboardButtonColor(keyboardButtonColor)
                configurations.setKeyboardBackground(keyboardBackground)
                configurations.setKeyboardTextColor(keyboardTextColor)
                configurations.setInputMethod(inputMethod)
                configurations.setKeyboardStyle(keyboardStyle)
                configurations.setDisplaySymbols(displaySymbols)

                EventBus.getDefault().post(InputmethodChangeEvent(inputMethod))
            }
        }

    }

    override fun applyDefaultTheme() {
        super.applyDefaultTheme()

        doApplyDefaultTheme()
    }

    private fun setTextColor(config: InternalConfigs, type: ITextureAris.ColorType, color: Int) {
        // Persists the colour, then broadcasts it so open views can recolour without rereading
        // configurations.
        configurations.setTextColor(type, color)
        EventBus.getDefault().post(TextColorSetEvent(type, color))
    }

    override fun getWallpaperPreviewView(): View {
        return findViewById(R.id.wallpaperPreview)
    }

    override fun getLoadingWallpaperView(): View {
        return findViewById(R.id.loading_wallpaper_view)
    }

    private fun shouldApplyKeyboardStyle(): Boolean {
        return true
    }

    /**
     * Returning null means no view is embedded in the terminal for any pipe.
     */
    override fun displayViewInTerminal(view: View, pipe: Pipe): ITab? {
        return null
    }


    override fun onAdDisplayed() {
    }
}
