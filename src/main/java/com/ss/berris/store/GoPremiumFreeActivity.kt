/*
 * Hosts the lucky-draw dialog and credits the points it wins. onCreate builds the dialog and
 * labels the wheel from points. Tapping go shows a loading state and starts a RewardedAd whose
 * LuckyDrawAdListener gets the dialog, button, ad, wheel and points. onRewarded adds a prize to
 * the stored "points" total and announces it.
 */
package com.ss.berris.store

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bluehomestudio.luckywheel.LuckyWheel
import com.ss.berries.R
import com.ss.berris.ads.RewardedAd
import com.ss.berris.analystics.Analystics
import com.ss.common.Logger
import indi.shinado.piping.config.InternalConfigs

/**
 * The lucky draw: go loads a rewarded ad; watched to the end, it spins the wheel (LuckyDrawAdListener)
 * and the slot's points are credited. Closing the dialog finishes the activity.
 */
class GoPremiumFreeActivity : Activity() {
    var earningPoints = false
    /**
     * Eight prizes; the wheel labels come from this array in the same order, so slot i shows
     * points[i].
     */
    private val points = arrayOf(5, 10, 15, 20, 30, 50, 80, 500)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialog = Dialog(this, com.ss.views.R.style.MGDialog)
        dialog.setContentView(R.layout.ads_lucky_draw)
        dialog.setOnDismissListener { finish() }
        val wheel = dialog.findViewById<LuckyWheel>(R.id.ads_wheel)
        wheel.labels = points.map { it.toString() }
        val go = dialog.findViewById<View>(R.id.ads_go)
        go.setOnClickListener {
            earningPoints = true
            // Disabled so a second tap cannot start another ad load while one is under way.
            go.isEnabled = false
            dialog.findViewById<TextView>(R.id.btn_go_text).setText(R.string.ads_loading)
            dialog.findViewById<View>(R.id.progress_earn_point).visibility = View.VISIBLE
            val ad = RewardedAd(this)
            ad.listener = LuckyDrawAdListener(this, dialog, go, ad, wheel, points)
            ad.load()
        }
        dialog.show()
        report("LD_open")
    }

    fun log(msg: String) = Logger.d("GoPremiumFreeActivity", msg)

    fun report(event: String) = Analystics.report(this, event)

    fun onRewarded(points: Int) {
        val configs = InternalConfigs(this)
        // Example: a stored total of 40 and a prize of 15 store 55, and the toast shows both 15
        // and 55.
        val total = configs.getUserPoints("points") + points
        configs.updateUserPoints("points", total)
        Toast.makeText(this, getString(R.string.ads_won, points, total), Toast.LENGTH_LONG).show()
    }
}
