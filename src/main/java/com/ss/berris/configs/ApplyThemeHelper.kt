package com.ss.berris.configs

import android.content.Context
import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configs.TextColorSetEvent
import com.ss.berris.saas.LeanCloudObject
import indi.shinado.piping.config.InternalConfigs
import indi.shinado.piping.config.RestartEvent
import indi.shinado.piping.saas.ISucceedCallback
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Applies a theme JSON (the keys of SingleTheme, colorTerminalBar, colorTerminalBackground, and "keyboard"
 * with the keys of a keyboard style) to the configurations and posts what changed. A theme applied by a method (e.g. "free") restarts
 * Home, which hands the method and the theme's keyboard to the terminal as its preview; unless the
 * theme is unlocked, the keyboard it replaces is kept to be restored.
 */
object ApplyThemeHelper {
    fun applyTheme(context: Context, theme: String, method: String, unlocked: Boolean = false) {
        val configs = InternalConfigs(context)
        val json = JSONObject(theme)
        val bus = EventBus.getDefault()
        for (type in ITextureAris.ColorType.values()) {
            // The key is built from the enum name: a name like TERMINAL_BAR gives
            // "colorTerminalBar".
            val key = "color" + type.name.split("_").joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) }
            if (json.has(key)) {
                configs.setTextColor(type, json.getInt(key))
                bus.post(TextColorSetEvent(type, json.getInt(key)))
            }
        }
        json.optString("typeface").let {
            // Only a typeface whose name is found under assets/fonts is applied.
            if (context.assets.list("fonts")!!.contains(it)) configs.setTerminalTypeface(it)
        }
        json.optString("items").let { if (it.isNotEmpty()) configs.setStartUpItems(it) }
        // "extras" holds JSON as a string, not as an object. If it is missing, it parses as {} and
        // no icon pack is set.
        JSONObject(json.optString("extras", "{}")).optString("iconPack").let { if (it.isNotEmpty()) configs.setIconPack(it) }
        val keyboard = json.optJSONObject("keyboard")
        if (keyboard != null) {
            // Saved before the keyboard is overwritten below, so it can be restored. With no
            // method, or an unlocked theme, nothing is saved.
            if (!unlocked && method.isNotEmpty()) configs.saveRestoredKeyboardStyle()
            // A field missing from the keyboard JSON keeps its current value. The JSON's "height"
            // is stored as keyboardLayout.
            configs.displaySymbols = keyboard.optBoolean("displaySymbols", configs.displaySymbols)
            configs.keyboardStyle = keyboard.optInt("keyboardStyle", configs.keyboardStyle)
            configs.keyboardTextColor = keyboard.optInt("keyboardTextColor", configs.keyboardTextColor)
            configs.keyboardBackground = keyboard.optInt("keyboardBackground", configs.keyboardBackground)
            configs.keyboardLayout = keyboard.optInt("height", configs.keyboardLayout)
            configs.keyboardButtonColor = keyboard.optInt("keyboardButtonColor", configs.keyboardButtonColor)
            bus.post(InputmethodChangeEvent(0))
        }
        // A purchased theme is not stored for restoring. It and an unlocked theme become the
        // unlocked theme.
        if (method != "purchase") configs.restoredTheme = theme
        if (unlocked || method == "purchase") configs.unlockedTheme = theme
        // Only a theme applied by a method restarts Home. currentKeyboardStyle is read after the
        // changes above.
        if (method.isNotEmpty()) bus.post(RestartEvent(RestartEvent.ACTION_APPLY_THEME, configs.currentKeyboardStyle, method))
    }

    fun updateAppliedThemeIds(context: Context, ids: String) {
        LeanCloudObject().apply {
            setName("AppliedThemes")
            put("ids", ids)
            put("packageName", context.packageName)
        }.save(object : ISucceedCallback {
            override fun onFail(msg: String?) {}

            override fun onSucceed(key: String?) {}
        })
    }
}
