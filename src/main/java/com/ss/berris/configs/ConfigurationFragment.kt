/*
 * Builds the keyboard settings screen from InternalConfigs. Each switch, cycling label and the
 * colour picker writes its new value back to the configs and posts the matching keyboard event, so
 * listeners can apply it live. The "pkg" argument becomes the title; with "config" set to
 * CONFIG_KEYBOARD, the title and reset button are hidden and only keyboard settings remain.
 * start() opens the screen in FragmentHostActivity, and its second form copies the bundle before
 * adding the config key.
 */
package com.ss.berris.configs

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.flask.colorpicker.ColorPickerView
import com.ss.berries.R
import com.ss.berris.FragmentHostActivity
import com.ss.berris.configs.keyboard.*
import com.ss.berris.themes.ResetEvent
import indi.shinado.piping.config.InternalConfigs
import org.greenrobot.eventbus.EventBus

/** The settings screen: each keyboard setting is stored and posted as its event; reset posts ResetEvent. */
class ConfigurationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.config_settings, container, false)
        val c = InternalConfigs(inflater.context)
        val bus = EventBus.getDefault()
        val title = v.findViewById<TextView>(R.id.config_title)
        val reset = v.findViewById<View>(R.id.config_reset)
        title.text = arguments?.getString("pkg")
        reset.setOnClickListener {
            bus.post(ResetEvent())
            activity?.finish()
        }
        // getInt yields 0 for a missing key, and the safe call yields null when there are no
        // arguments. Neither equals CONFIG_KEYBOARD, so both cases show the full screen.
        if (arguments?.getInt("config") == CONFIG_KEYBOARD) {
            title.visibility = View.GONE
            reset.visibility = View.GONE
        }

        // The set lambda must store the value and return the event, which is then posted.
        // isChecked is assigned before the listener is attached, so the initial value posts
        // nothing.
        fun check(id: Int, value: Boolean, set: (Boolean) -> Any) = v.findViewById<CompoundButton>(id).run {
            isChecked = value
            setOnCheckedChangeListener { _, checked -> bus.post(set(checked)) }
        }
        check(R.id.config_sound, c.keyboardSound) {
            c.keyboardSound = it
            KeyboardSoundEffectEnableEvent(it)
        }
        check(R.id.config_vibrate, c.keyboardVibrate) {
            c.keyboardVibrate = it
            KeyboardVibrationSetEvent(it)
        }
        check(R.id.config_symbols, c.displaySymbols) {
            c.displaySymbols = it
            DisplaySymbolChangeEvent(it)
        }

        // Each tap advances a counter held by this view, starting from the stored value, modulo
        // count; for example, style 5 of 6 wraps to 0. The label format receives the number.
        fun cycle(id: Int, label: Int, value: Int, count: Int, set: (Int) -> Any) = v.findViewById<TextView>(id).run {
            var n = value
            text = getString(label, n)
            setOnClickListener {
                n = (n + 1) % count
                text = getString(label, n)
                bus.post(set(n))
            }
        }
        cycle(R.id.config_style, R.string.config_style, c.keyboardStyle, 6) {
            c.keyboardStyle = it
            KeyboardStyleSetEvent(it)
        }
        // Height cycles through five values, 0 to 4, stored as keyboardLayout.
        cycle(R.id.config_height, R.string.config_height, c.keyboardLayout, 5) {
            c.keyboardLayout = it
            KeyboardHeightSetEvent(it)
        }
        // Each reported colour is stored and posted immediately, with no confirm step.
        v.findViewById<ColorPickerView>(R.id.config_background).addOnColorChangedListener {
            c.keyboardBackground = it
            bus.post(KeyboardBackgroundColorSetEvent(it))
        }
        return v
    }

    companion object {
        const val CONFIG_KEYBOARD = 1

        fun start(activity: Activity, bundle: Bundle) = FragmentHostActivity.start(activity, ConfigurationFragment::class.java, bundle)

        /**
         * Copying the bundle keeps the caller's bundle free of the config key.
         */
        fun start(activity: Activity, bundle: Bundle, config: Int) = start(activity, Bundle(bundle).apply { putInt("config", config) })
    }
}
