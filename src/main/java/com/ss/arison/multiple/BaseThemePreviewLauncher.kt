/*
 * Manages the overlays in the theme preview container after a theme or setting changes.
 * onThemeApplied either shows a locked-keyboard prompt or a keep/try-more preview prompt, and
 * showConfigChangeOverlay asks whether to keep a changed setting. Keyboard styles are JSON strings
 * copied into configurations and announced with an InputmethodChangeEvent on the default EventBus.
 * The overrideApplyThemeMethod flag links the two flows: declining a config change makes the next
 * onThemeApplied return without showing anything. Paths that apply or dismiss a keyboard or
 * preview end in onKeyboardAppliedOrDismissed, which may offer free premium.
 */
package com.ss.arison.multiple

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ss.arison.R
import com.ss.arison.configs.InputmethodChangeEvent
import com.ss.arison.configurable.DefaultConfigTerminalLauncher
import com.ss.berris.IMultipleBridge
import com.ss.berris.IPremium
import com.ss.berris.IPreview
import com.ss.berris.analystics.Analystics
import com.ss.berris.impl.Methods
import configs.RemoteConfig
import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.utils.DisplayUtil
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

abstract class BaseThemePreviewLauncher : DefaultConfigTerminalLauncher(), IPreview {
    /**
     * Set by the config overlay's "no" button. It is cleared by the next onThemeApplied call,
     * which then returns early.
     */
    private var overrideApplyThemeMethod = false

    /**
     * A missing or mistyped key makes JSONObject throw partway through. The fields before it stay
     * changed and no event is posted.
     */
    internal fun applyKeyboard(strStyle: String) {
        //displaySymbols:boolean keyboardStyle:int keyboardTextColor:int keyboardBackground:int height:int keyboardButtonColor:int
        val json = JSONObject(strStyle)
        configurations.displaySymbols = json.getBoolean("displaySymbols")
        configurations.keyboardStyle = json.getInt("keyboardStyle")
        configurations.keyboardTextColor = json.getInt("keyboardTextColor")
        configurations.keyboardBackground = json.getInt("keyboardBackground")
        // The JSON "height" value is stored as keyboardLayout.
        configurations.keyboardLayout = json.getInt("height")
        configurations.keyboardButtonColor = json.getInt("keyboardButtonColor")
        // Posted only after all fields are written, so subscribers that read configurations see
        // the complete new style.
        EventBus.getDefault().post(InputmethodChangeEvent(0))
    }

    /**
     * The current style is read before the restore overwrites it, so the apply button can re-apply
     * exactly that style after the ad.
     */
    internal fun restoreKeyboard(preview: String) {
        val currentKeyboardStyle = configurations.getCurrentKeyboardStyle()
        val restoredKeyboardStyle = configurations.getRestoredKeyboardStyle()
        applyKeyboard(restoredKeyboardStyle)

        //hide this
        val container = findViewById<ViewGroup>(R.id.theme_preview_container)
        container.removeAllViews()
        //show popup
        val overlay = LayoutInflater.from(that).inflate(R.layout.layout_popup_apply_keyboard, container, false)
        overlay.findViewById<View>(R.id.btn_apply)
            .setOnClickListener {
                container.removeAllViews()

                Analystics.report(that, "lock_keyboard_apply2")
                (that as? IConfigBridge)?.watchAdToUnlock("applyKeyboard", preview, false) {
                    applyKeyboard(currentKeyboardStyle)
                    onKeyboardAppliedOrDismissed()
                }
            }

        val bar = overlay.findViewById<View>(R.id.dialog_bar)

        val params = bar.layoutParams as ViewGroup.MarginLayoutParams

        //position this dialogBar ...
        val anchor = findViewById<View>(R.id.inputAnchor)

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)

        // Sets the bar 30 dp above the anchor's on-screen top. For example, an anchor at y=1500 px
        // with dip2px returning 90 gives topMargin 1410.
        params.topMargin = location[1] - DisplayUtil.dip2px(that, 30f).toInt()

        bar.layoutParams = params

        container.addView(overlay)

        // Tapping the overlay outside its buttons drops the popup without applying the style, but
        // still runs the free-premium check.
        overlay.setOnClickListener {
            container.removeAllViews()
            onKeyboardAppliedOrDismissed()
        }
    }

    internal fun onKeyboardAppliedOrDismissed() {
        // Both conditions must hold. For example, with a remote count of 3 and 3 recorded
        // displays, nothing is offered.
        if (remoteConfig.getBoolean(RemoteConfig.GO_PREMIUM_FREE_ENABLED_V2)
            && configurations.getDisplayedTime("free_premium_v2") < remoteConfig.getInt(
                RemoteConfig.GO_PREMIUM_FREE_COUNT_V2
            )
        ) {
            if (that is IPremium) {
                (that as IPremium).goFreePremium("keyboard")
            }
        }
    }

    override fun onThemeApplied(method: String, preview: String) {
        // Checked first, so the flag is consumed even when a later check would return anyway.
        if (overrideApplyThemeMethod) {
            overrideApplyThemeMethod = false
            return
        }

        if (Methods.isAdsDisabled()) {
            return
        }

        if (method == "purchase") {
            return
        }
        if (method == "original") {
            return
        }
        if (remoteConfig.getBoolean(RemoteConfig.REWARDED_NOT_ENABLED)) {
            return
        }

        // The container is cleared before the premium check, so premium users also lose any
        // overlay shown earlier.
        val container = findViewById<ViewGroup>(R.id.theme_preview_container)
        container.removeAllViews()

        // Reads the flag from a new RemoteConfig instance, not from the remoteConfig field.
        val showAsEarnPoints =
            RemoteConfig().getBoolean(RemoteConfig.APPLY_THEME_PREVIEW_KEYBOARD_LOCKED)

        if (!isPremium()) {
            if (showAsEarnPoints) {
                showApplyKeyboardDialog(container, preview)
            } else
                showPreviewThemeDialog(container)
        }
    }

    /**
     * The "yes" button unlocks through an ad and applies the preview style. The "no" button
     * reverts to the stored style and offers a second chance through restoreKeyboard.
     */
    private fun showApplyKeyboardDialog(container: ViewGroup, preview: String) {
        (this as? IMultipleBridge)?.switchToTerminal()
        Analystics.report(that, "lock_keyboard_show")
        val overlay =
            LayoutInflater.from(that).inflate(R.layout.layout_keyboard_locked_overlay, container, false)
        container.addView(overlay)
        overlay.findViewById<View>(R.id.btn_yes)
            .setOnClickListener {
                Analystics.report(that, "lock_keyboard_apply")
                (that as? IConfigBridge)?.watchAdToUnlock("applyKeyboard", preview, false) {
                    // The preview string is parsed here as keyboard-style JSON.
                    applyKeyboard(preview)
                    onKeyboardAppliedOrDismissed()
                }
                // Runs right after the unlock is requested, without waiting for the callback.
                container.removeView(overlay)
            }
        overlay.findViewById<View>(R.id.btn_no)
            .setOnClickListener {
                Analystics.report(that, "lock_keyboard_cancel")
                // restoreKeyboard empties the container and adds its own popup. The removeView
                // after it therefore targets only the old overlay and leaves the new popup in
                // place.
                restoreKeyboard(preview)
                container.removeView(overlay)
            }
    }

    private fun showPreviewThemeDialog(container: ViewGroup) {
        Analystics.report(that, "preview_show")
        val overlay =
            LayoutInflater.from(that).inflate(R.layout.layout_theme_preview_overlay, container, false)
        container.addView(overlay)
        // swallow clicks so they don't reach the views behind the overlay
        overlay.setOnClickListener {

        }
        overlay.findViewById<View>(R.id.btn_keep)
            .setOnClickListener {
                Analystics.report(that, "preview_apply")
                container.removeView(overlay)
                onKeyboardAppliedOrDismissed()
            }
        overlay.findViewById<View>(R.id.btn_more)
            .setOnClickListener {
                Analystics.report(that, "preview_more")
                (that as? IConfigBridge)?.displayThemes("tryMore")
                container.removeView(overlay)
            }
    }

    fun showConfigChangeOverlay(apply: () -> Unit, restore: () -> Unit) {
        // Called before the ads check, so subclasses hear every config change even when no overlay
        // appears.
        onConfigChanged()

        if (Methods.isAdsDisabled()) {
            return
        }

        Analystics.report(that, "config_changed_show")
        val container = findViewById<ViewGroup>(R.id.theme_preview_container)
        container.removeAllViews()
        val overlay =
            LayoutInflater.from(that).inflate(R.layout.layout_config_preview_overlay, container, false)
        container.addView(overlay)

        // swallow clicks so they don't reach the views behind the overlay
        overlay.setOnClickListener {

        }

        overlay.findViewById<View>(R.id.btn_yes)
            .setOnClickListener {
                Analystics.report(that, "config_changed_apply")
                container.removeView(overlay)
                apply()
            }
        overlay.findViewById<View>(R.id.btn_no)
            .setOnClickListener {
                Analystics.report(that, "config_changed_no")
                // Set before restore(), so if restoring leads to onThemeApplied, that call shows
                // no overlay.
                overrideApplyThemeMethod = true
                restore()
                container.removeView(overlay)
            }
    }

    /**
     * Empty hook for subclasses. It is called at the start of each showConfigChangeOverlay.
     */
    open fun onConfigChanged() {

    }
}
