/*
 * Hosts any fragment class by name. start() puts the class name and an argument bundle into the
 * intent, and onCreate instantiates that class with those arguments and places it over the whole
 * content area.
 */
package com.ss.berris

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The screen that shows a fragment started through its start().
 */
class FragmentHostActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the existing fragment and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            // The !! means a launch without a "fragment" extra, that is one not made through
            // start(), crashes here.
            val fragment = Fragment.instantiate(this, intent.getStringExtra("fragment")!!, intent.getBundleExtra("args"))
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        fun start(activity: Activity, fragment: Class<out Fragment>, args: Bundle) {
            activity.startActivity(Intent(activity, FragmentHostActivity::class.java)
                    .putExtra("fragment", fragment.name).putExtra("args", args))
        }
    }
}
