/*
 * Keyboard setting events, each carrying the new value. ConfigurationFragment posts most of them
 * right after storing the same value in InternalConfigs, so the payload and the stored setting
 * agree.
 */
package com.ss.berris.configs.keyboard

class DisplaySymbolChangeEvent(val value: Boolean)

class KeyboardBackgroundColorSetEvent(val value: Int)

class KeyboardButtonColorSetEvent(val value: Int)

class KeyboardHeightSetEvent(val value: Int)

class KeyboardSoundEffectEnableEvent(val enabled: Boolean)

class KeyboardStyleSetEvent(val value: Int)

class KeyboardTextColorSetEvent(val value: Int)

class KeyboardVibrationSetEvent(val value: Boolean)
