/*
 * Typed text reaches inputDisplay from the terminal keyboard or the system input method, and its
 * watcher calls onInput, which asks PipeManager for matches; displayResult stores them in shown
 * and selection and render rebuilds the result rows. Enter or a tap reaches onEnter, which clears
 * the input and hands the pipe to doBeforeExecute, a hook subclasses may override to wrap or delay
 * execution. The colors map and textSize are shared state read by render, print, showSlot and
 * notifyDock, so the setters write them before re-rendering. attach must run before onCreate,
 * because the configurations, the content view and every view lookup go through the host.
 */
package com.ss.aris.open.console.impl

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.aris.open.console.functionality.ITextureAris.ColorType
import com.ss.aris.open.pipes.entity.Instruction
import com.ss.aris.open.pipes.entity.Pipe
import com.ss.aris.open.pipes.impl.PipeManager
import com.ss.arison.plugins.PluginFactory
import com.ss.berries.R
import com.ss.berris.IAds
import com.ss.berris.IKeyboardV26
import com.ss.berris.ISystemWallpaper
import com.ss.berris.ITextureSize
import com.ss.berris.LongClickable
import com.ss.common.Logger
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.console.base.DialogMessage
import indi.shinado.piping.console.io.IOHelper
import indi.shinado.piping.utils.DisplayUtil

/**
 * The terminal console. It is never started by the system: the host attaches itself as `that`, which lends the
 * console its resources, window and views, and calls onCreate, start, onResume, onPause and onDestroy.
 * Typing lists matching pipes; enter or a tap executes the selected one.
 */
abstract class AdvanceConsole : Activity(), ITextureAris, IKeyboardV26, LongClickable, ISystemWallpaper, IAds, ITextureSize {
    /**
     * Continuation passed to doBeforeExecute; calling then() starts the chosen pipe, so an
     * override decides whether and when that happens.
     */
    interface DoBeforeExecute {
        fun then()
    }

    /**
     * Called by Overlay.dismiss after the overlay's frame has been removed.
     */
    interface ViewEventCallback {
        fun onDismiss()
    }

    /**
     * Set by attach; the content view, view lookups and window manager all go to it.
     */
    lateinit var that: Activity
    lateinit var configurations: InternalConfigs
    lateinit var pipeManager: PipeManager
    lateinit var inputDisplay: EditText
    lateinit var indicatorTv: TextView
    lateinit var displayView: DisplayView
    /**
     * Set by setInputMethod: the terminal keyboard for method 0, otherwise a SystemInput.
     */
    var mIOHelper: IOHelper? = null
    var isSystemReady = false
    /**
     * Main-thread handler; showSlot posts its delayed removal here.
     */
    val handler = Handler(Looper.getMainLooper())
    private lateinit var keyboard: TerminalKeyboard
    /**
     * The view tagged "selections" under android.R.id.content, found in onCreate; render fills it.
     */
    private lateinit var results: ViewGroup
    private lateinit var output: ViewGroup
    /**
     * Colors per type; render, print, showSlot and notifyDock fall back to white for a missing
     * entry.
     */
    private val colors = HashMap<ColorType, Int>()
    private var textSize = 11f
    /**
     * The listed pipes and the index that enter runs; an index past the end gives null, so enter
     * does nothing.
     */
    private var shown: List<Pipe> = emptyList()
    private var selection = 0
    /**
     * True when onCreate got a saved state; start then skips the animation.
     */
    private var restored = false

    /**
     * attachBaseContext makes this Activity's resources and system services come from the host, so
     * it must precede onCreate, which also reads configurations.
     */
    fun attach(host: Activity) {
        that = host
        attachBaseContext(host)
        configurations = InternalConfigs(host)
    }

    /**
     * Order matters: onInitCreate builds pipeManager before any text can arrive, the host's
     * content view exists before the lookups, and the views are bound before the text size, colors
     * and input method, whose setters write to them.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        restored = savedInstanceState != null
        onInitCreate()
        setContentView()
        inputDisplay = findViewById(R.id.inputDisplay)
        indicatorTv = findViewById(R.id.indicator)
        displayView = findViewById(R.id.displayView)
        output = findViewById(R.id.output)
        keyboard = findViewById(R.id.keyboard)
        results = findViewById<View>(android.R.id.content).findViewWithTag("selections")
        keyboard.onKey = ::onKey
        inputDisplay.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = onInput(s.toString())
        })
        // Any editor action from the system input method counts as enter; returning true marks it
        // handled.
        inputDisplay.setOnEditorActionListener { _, _, _ -> onKey("\n").let { true } }
        // onInstalled runs only when configurations report first use of "installed".
        if (configurations.isFirstTimeUsing("installed")) onInstalled()
        setTextSize(configurations.getTextSize(11))
        for (type in ColorType.values()) setTextColor(type, configurations.getTextColor(type, getDefaultTextColor(type)))
        setInputMethod(configurations.inputMethod)
        onTerminalFontChange(getTypeface())
    }

    /**
     * An override must still set pipeManager, a lateinit that onInput reads on the first
     * keystroke.
     */
    open fun onInitCreate() {
        pipeManager = PipeManager(this)
        isSystemReady = true
    }

    abstract fun setContentView()

    /**
     * These overrides route the content view, view lookups and window manager to the host, so the
     * console never uses a window of its own.
     */
    override fun setContentView(layoutResID: Int) = that.setContentView(layoutResID)

    override fun <T : View?> findViewById(id: Int): T = that.findViewById<T>(id)

    override fun getWindowManager(): WindowManager = that.windowManager

    /**
     * After a restore the dock is built at once; on a fresh start only an overriding
     * startWithAnimation does work, as the default just runs the empty block.
     */
    open fun start() {
        if (restored) startWithoutAnimation() else startWithAnimation {}
    }

    open fun startWithAnimation(then: () -> Unit) = then()

    open fun startWithoutAnimation() = setupDock()

    public override fun onResume() {}

    public override fun onPause() {}

    public override fun onDestroy() {}

    open fun onInstalled() {}

    fun log(msg: String) = Logger.d(javaClass.simpleName, msg)

    /**
     * Enter runs shown[selection], or nothing when the list is empty; backspace removes the last
     * character and does nothing on empty input; any other string is appended. Each append or
     * delete passes through afterTextChanged, so onInput runs again.
     */
    private fun onKey(key: String) {
        when (key) {
            "\n" -> onEnter(shown.getOrNull(selection), "enter")
            "\b" -> inputDisplay.text.let { if (it.isNotEmpty()) it.delete(it.length - 1, it.length) }
            else -> inputDisplay.append(key)
        }
    }

    /**
     * Blank input skips the search and clears the results; otherwise the trimmed text is searched,
     * e.g. "  cl " searches "cl". The selection returns to 0 on every change.
     */
    private fun onInput(input: String) {
        val found = if (input.isBlank()) emptyList() else pipeManager.search(input.trim())
        displayResult(found, Instruction(input), 0)
        onResultsDisplayed(found.isNotEmpty())
    }

    /**
     * A null collection is treated as empty.
     */
    open fun displayResult(results: Collection<Pipe>?, input: Instruction?, selection: Int) {
        shown = results?.toList() ?: emptyList()
        this.selection = selection
        render()
    }

    /**
     * Rebuilds every row from shown: pipes with id 5 (AppPipe) use the APP color, all others PIPE;
     * the row at selection is underlined, and a tap runs that pipe through onEnter with "click".
     */
    private fun render() {
        results.removeAllViews()
        shown.forEachIndexed { i, pipe ->
            results.addView(text(pipe.displayName, colors[if (pipe.id == 5) ColorType.APP else ColorType.PIPE]).apply {
                if (i == selection) paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener { onEnter(pipe, "click") }
            })
        }
    }

    /**
     * Shared styling for result rows and slots; a null color falls back to white, and the padding
     * values are pixels.
     */
    private fun text(text: CharSequence?, color: Int?) = TextView(that).apply {
        this.text = text
        typeface = this@AdvanceConsole.getTypeface()
        textSize = this@AdvanceConsole.textSize
        setTextColor(color ?: Color.WHITE)
        setPadding(8, 4, 8, 4)
    }

    open fun onResultsDisplayed(hasResult: Boolean) {
        results.visibility = if (hasResult) View.VISIBLE else View.GONE
    }

    /**
     * Clearing the input fires the watcher, so onInput("") empties shown and the rows before the
     * pipe runs; the pipe is already held in the parameter. A null pipe, as from enter with no
     * results, does nothing.
     */
    open fun onEnter(pipe: Pipe?, method: String?) {
        if (pipe == null) return
        inputDisplay.setText("")
        doBeforeExecute(object : DoBeforeExecute {
            override fun then() = pipe.startExecution()
        })
    }

    /**
     * By default the pipe runs at once; a null continuation does nothing.
     */
    open fun doBeforeExecute(execute: DoBeforeExecute?) {
        execute?.then()
    }

    /** Adds a line or a widget to the terminal's output. */
    fun print(view: View) {
        // Only TextViews take the terminal's typeface, size and BASE color; other views are added
        // unchanged.
        if (view is TextView) {
            view.typeface = getTypeface()
            view.textSize = textSize
            view.setTextColor(colors[ColorType.BASE] ?: Color.WHITE)
        }
        output.addView(view)
    }

    /** Shows a widget that isn't locked in the floating window slot for two seconds. */
    fun showSlot(widgetId: Int) {
        // Nothing is shown when floating windows are disabled or the widget is locked. The slot is
        // a new styled TextView holding the text of a freshly created widget view, and the handler
        // removes it 2000 ms later.
        if (!configurations.isFloatingWindowEnabled || PluginFactory.isLocked(that, widgetId)) return
        val container = findViewById<ViewGroup>(R.id.theme_preview_container)
        val slot = text((PluginFactory.createView(that, widgetId) as TextView).text, colors[ColorType.THEME])
        container.addView(slot, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        handler.postDelayed({ container.removeView(slot) }, 2000)
    }

    /**
     * A positive width goes through DisplayUtil.dip2px; zero or negative values, such as layout
     * constants, pass through unchanged, and height is always used as given. The frame is centred
     * in the preview container, with the title, when given, above the content.
     */
    fun displayOverlay(content: View, title: String?, width: Int, height: Int, callback: ViewEventCallback): Overlay {
        val container = findViewById<ViewGroup>(R.id.theme_preview_container)
        val frame = LinearLayout(that).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(-0x11000000)
            addView(content)
        }
        val w = if (width > 0) DisplayUtil.dip2px(that, width.toFloat()).toInt() else width
        container.addView(frame, FrameLayout.LayoutParams(w, height, Gravity.CENTER))
        return Overlay(container, frame, callback).apply { if (title != null) addTitleBar(0, title) }
    }

    /**
     * Rebuilds the dock with two entries, alias 10 for config and 19 for store, each tagged
     * "alias<N>" for findViewByAliasId. A click reaches the host only when it implements
     * IConfigBridge; otherwise it does nothing.
     */
    fun setupDock() {
        val dock = findViewById<ViewGroup>(R.id.dock)
        dock.removeAllViews()
        mapOf(10 to R.string.terminal_config, 19 to R.string.terminal_store).forEach { (alias, label) ->
            dock.addView(TextView(that).apply {
                setText(label)
                tag = "alias$alias"
                setPadding(16, 8, 16, 8)
                setOnClickListener { (that as? IConfigBridge)?.apply { if (alias == 10) config() else store() } }
            })
        }
        notifyDock()
    }

    /**
     * Restyles each dock child with the typeface and THEME color; each is cast to TextView, so a
     * dock child of another type would throw ClassCastException.
     */
    fun notifyDock() {
        val dock = findViewById<ViewGroup>(R.id.dock)
        for (i in 0 until dock.childCount) (dock.getChildAt(i) as TextView).apply {
            typeface = this@AdvanceConsole.getTypeface()
            setTextColor(colors[ColorType.THEME] ?: Color.WHITE)
        }
    }

    /**
     * For example alias 19 looks for the tag "alias19"; no match gives null.
     */
    fun findViewByAliasId(alias: Int): View? = findViewById<View>(R.id.dock).findViewWithTag("alias$alias")

    open fun setupThemeColor(color: Int) {
        indicatorTv.setTextColor(color)
    }

    /**
     * Only re-renders the result rows, which read getTypeface() themselves; printed lines and the
     * dock keep their typeface.
     */
    open fun onTerminalFontChange(typeface: Typeface) = render()

    override fun getDefaultTextColor(type: ColorType): Int = Color.WHITE

    override fun setTextColor(color: Int) = setTextColor(ColorType.BASE, color)

    /**
     * The color is stored before the branch so a re-render reads it. BASE recolors input and
     * display, THEME goes to setupThemeColor, the two terminal types color the dock or the
     * terminal background, and APP, CONTACT and PIPE only re-render the rows.
     */
    override fun setTextColor(type: ColorType, color: Int) {
        colors[type] = color
        when (type) {
            ColorType.BASE -> {
                inputDisplay.setTextColor(color)
                displayView.setTextColor(color)
            }
            ColorType.THEME -> setupThemeColor(color)
            ColorType.TERMINAL_BAR -> findViewById<View>(R.id.dock).setBackgroundColor(color)
            ColorType.TERMINAL_BACKGROUND -> findViewById<View>(R.id.terminal).setBackgroundColor(color)
            else -> render()
        }
    }

    /**
     * TextView's textSize setter takes sp, so size is in sp; result rows are re-rendered, while
     * lines already printed keep their old size.
     */
    override fun setTextSize(size: Int) {
        textSize = size.toFloat()
        inputDisplay.textSize = textSize
        indicatorTv.textSize = textSize
        displayView.textSize = textSize
        render()
    }

    override val longClickableView: View?
        get() = output

    /**
     * The keyboard re-reads its configuration on each call. Method 0 stops the system input method
     * from opening on focus and uses the terminal keyboard; any other value uses SystemInput,
     * which hides the keyboard and opens the system one.
     */
    override fun setInputMethod(method: Int) {
        keyboard.apply(configurations)
        inputDisplay.showSoftInputOnFocus = method != 0
        mIOHelper = if (method == 0) keyboard else SystemInput(inputDisplay, keyboard)
        mIOHelper!!.attach()
    }

    override fun setKeyboardBackground(color: Int) = keyboard.setBackgroundColor(color)

    override fun setKeyboardTextColor(color: Int) = keyboard.setKeyTextColor(color)

    override fun setKeyboardButtonColor(color: Int) = keyboard.setButtonColor(color)

    override fun setKeyboardStyle(style: Int) = keyboard.setStyle(style)

    override fun setKeyboardSoundEffectEnabled(enabled: Boolean) {
        keyboard.sound = enabled
    }

    override fun setKeyboardHeight(height: Int) = keyboard.setKeyHeight(height)

    override fun setKeyboardVibrate(vibrate: Boolean) {
        keyboard.vibrate = vibrate
    }

    override fun displaySymbols(display: Boolean) = keyboard.displaySymbols(display)

    abstract fun displayViewInTerminal(view: View, pipe: Pipe): ITab?
}

interface ITab

/**
 * Ties an overlay's frame to its container and callback so it can be removed later.
 */
class Overlay(private val container: ViewGroup, private val frame: LinearLayout, private val callback: AdvanceConsole.ViewEventCallback) {
    /**
     * Inserted at index 0 so the title sits above the content; an icon of 0 sets no drawable.
     */
    fun addTitleBar(icon: Int, message: CharSequence?) {
        frame.addView(TextView(frame.context).apply {
            text = message
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        }, 0)
    }

    /**
     * Removes the frame first, then tells the callback, then runs then, so both see the overlay
     * already gone.
     */
    fun dismiss(then: () -> Unit) {
        container.removeView(frame)
        callback.onDismiss()
        then()
    }
}

class DisplayView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    /**
     * Joins title and content with a newline, skipping whichever is null; both null give empty
     * text.
     */
    fun display(msg: DialogMessage) {
        text = listOfNotNull(msg.title, msg.content).joinToString("\n")
    }
}

/** Input through the system's input method: the terminal's keyboard hides. */
private class SystemInput(private val input: EditText, private val keyboard: View) : IOHelper {
    /**
     * The input is focused before showSoftInput, which acts on the focused view.
     */
    override fun attach() {
        keyboard.visibility = View.GONE
        input.requestFocus()
        (input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(input, 0)
    }
}
