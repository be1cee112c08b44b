/*
 * Reads banner campaigns from the remote config and shows the first one as a tappable image, and
 * lists the stored themes so one tap applies a theme. Campaign.getInstances turns the JSON array
 * under a key into Campaign values. displayCampaign loads the first banner through
 * WrapImageLoader, puts it in the given parent and opens its link in WebviewActivity on tap.
 * displayThemes fills a RecyclerView with a ThemeAdapter over the Theme2 rows saved locally.
 */
package com.ss.berris.market

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.BillingManager
import com.activeandroid.query.Select
import com.ss.berries.R
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.impl.BerrisPreference
import com.ss.berris.news.WebviewActivity
import com.ss.berris.themes.Theme2
import com.ss.common.WrapImageLoader
import com.ss.common.ads.AbsInterstitialAd
import configs.RemoteConfig
import org.json.JSONArray

class Campaign(val banner: String, val link: String) {
    companion object {
        /** The campaigns the remote config holds under [key]: a JSON array of {banner, link}. */
        fun getInstances(context: Context, key: String): List<Campaign> {
            // An unset key reads as an empty string and becomes "[]", so the result is an empty
            // list; text that is not a JSON array makes the JSONArray constructor throw
            // JSONException.
            val array = JSONArray(RemoteConfig().getString(key).ifEmpty { "[]" })
            // Missing banner or link fields become empty strings through optString; an element
            // that is not a JSON object makes getJSONObject throw.
            return (0 until array.length()).map { array.getJSONObject(it).run { Campaign(optString("banner"), optString("link")) } }
        }
    }
}

class CampaignHelper(private val activity: Activity, bPref: BerrisPreference, ad: AbsInterstitialAd?) {

    /** Lists the saved themes; a tap applies one (method "free") and calls cb(true). */
    fun displayThemes(billingManager: BillingManager, recyclerView: RecyclerView, from: String, horizontal: Boolean, cb: (Boolean) -> Unit) {
        recyclerView.layoutManager = LinearLayoutManager(activity, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
        // The query runs once, newest lastUpdateTime first, so themes stored afterwards appear
        // only after displayThemes is called again.
        recyclerView.adapter = ThemeAdapter(Select().from(Theme2::class.java).orderBy("lastUpdateTime DESC").execute()) {
            ApplyThemeHelper.applyTheme(activity, it.theme, "free")
            cb(true)
        }
    }

    /** Shows the banner of the first campaign under [key] in [parent]; a tap opens its link. */
    fun displayCampaign(activity: Activity, key: String, parent: ViewGroup, type: Int, from: String,
                        onSucceed: () -> Unit, onFailed: () -> Unit, onClicked: () -> Unit) {
        // Only the first campaign is used; with none, onFailed runs and no image is requested.
        val campaign = Campaign.getInstances(activity, key).firstOrNull() ?: return onFailed()
        WrapImageLoader.getInstance().loadImage(campaign.banner, object : WrapImageLoader.OnImageLoadCallback {
            override fun onImageLoaded(bm: Bitmap) {
                val banner = ImageView(activity)
                banner.adjustViewBounds = true
                banner.setImageBitmap(bm)
                banner.setOnClickListener {
                    WebviewActivity.start(activity, campaign.link)
                    onClicked()
                }
                // The parent's old children are replaced only after the bitmap arrives, so a
                // failed load leaves the parent as it was.
                parent.removeAllViews()
                parent.addView(banner)
                onSucceed()
            }

            override fun onFailed() = onFailed.invoke()
        })
    }
}

class ThemeAdapter(private val themes: List<Theme2>, private val onClick: (Theme2) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = themes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.themes_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast requires the root view of themes_item to be an ImageView; each click passes the
        // theme that was bound at this position.
        WrapImageLoader.getInstance().displayImage(themes[position].previewUrl, holder.itemView as ImageView)
        holder.itemView.setOnClickListener { onClick(themes[position]) }
    }
}
