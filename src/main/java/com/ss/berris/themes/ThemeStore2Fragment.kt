/*
 * Shows the stored themes on two swipeable pages, all and recent, each a two-column grid. Tapping
 * a theme fills that page's preview box, hides the titles and arms the apply button, which applies
 * the theme and finishes the host activity. The preview field records the open box. Back on the
 * title bar or a page change closes it, and a page change also brings the titles back.
 */
package com.ss.berris.themes

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.activeandroid.query.Select
import com.ss.berries.R
import com.ss.berris.FragmentHostActivity
import com.ss.berris.configs.ApplyThemeHelper
import com.ss.berris.market.ThemeAdapter
import com.ss.berris.store.ViewPagerTitle
import com.ss.common.WrapImageLoader

class ThemeStore2Fragment : Fragment() {
    private var preview: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.themes_store, container, false)
        val title = root.findViewById<ViewPagerTitle>(R.id.themes_title)
        val pager = root.findViewById<ViewPager>(R.id.themes_pager)
        // The second page keeps themes updated within the last 7 × 86,400,000 ms, which is seven
        // days. The first page uses 0, so it holds every row whose lastUpdateTime is above 0. Both
        // lists are queried once, when the view is created.
        val pages = listOf(R.string.themes_all to 0L, R.string.themes_new to System.currentTimeMillis() - 7 * 86400000L).map {
            getString(it.first) to Select().from(Theme2::class.java).where("lastUpdateTime > ?", it.second)
                    .orderBy("lastUpdateTime DESC").execute<Theme2>()
        }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size

            override fun getPageTitle(position: Int) = pages[position].first

            // instantiateItem returns the page view itself, so the key object and the view are
            // compared by identity.
            override fun isViewFromObject(view: View, o: Any) = view === o

            override fun destroyItem(container: ViewGroup, position: Int, o: Any) = container.removeView(o as View)

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = inflater.inflate(R.layout.themes_page, container, false)
                val box = page.findViewById<View>(R.id.themes_preview)
                val list = page.findViewById<RecyclerView>(R.id.recyclerView)
                list.layoutManager = GridLayoutManager(context, 2)
                // Each page has its own preview box, and every tap replaces the apply button's
                // listener, so apply uses the theme tapped last on that page.
                list.adapter = ThemeAdapter(pages[position].second) { theme ->
                    WrapImageLoader.getInstance().displayImage(theme.previewUrl, box.findViewById(R.id.themes_preview_image))
                    box.findViewById<View>(R.id.themes_apply).setOnClickListener {
                        ApplyThemeHelper.applyTheme(requireContext(), theme.theme, "free")
                        activity?.finish()
                    }
                    box.visibility = View.VISIBLE
                    // Remembered so that closePreview can hide this box later.
                    preview = box
                    title.animateOut()
                }
                container.addView(page)
                return page
            }
        }
        title.onBackPressListener = object : ViewPagerTitle.OnBackPressListener {
            override fun onBackPressed() = closePreview()
        }
        // Runs before the title's listener, so the titles are back in place when it animates them.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The titles were animated out only if a preview was open, so only then are they
                // brought back.
                if (preview != null) {
                    title.animateIn()
                    // animateIn only recolours the current title, which the preview had hidden before the page changed
                    title.getChildAt(position).run { visibility = View.VISIBLE; animate().alpha(1f).start() }
                }
                closePreview()
            }
        })
        title.attach(pager)
        return root
    }

    /**
     * Hiding the box and clearing the reference makes a second call do nothing.
     */
    private fun closePreview() {
        preview?.visibility = View.GONE
        preview = null
    }

    companion object {
        /**
         * Opens the fragment inside FragmentHostActivity with an empty Bundle.
         */
        fun start(activity: Activity, pkg: String) = FragmentHostActivity.start(activity, ThemeStore2Fragment::class.java, Bundle())
    }
}
