/*
 * Adapters for the configuration grids. Each binds a list item to a view inflated from its layout,
 * showing a keyboard style by its drawable and a colour template by its theme colour.
 */
package com.ss.berris.home

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.shinado.piping.keyboard.KeyboardStyle
import com.ss.berries.R
import com.ss.berris.configs.ConfigTemplate

class KeyboardStyleAdapter(data: List<KeyboardStyle>) :
        BaseQuickAdapter<KeyboardStyle, BaseViewHolder>(R.layout.config_item_keyboard, data) {
    /**
     * The root of the item layout must be an ImageView, or this cast fails.
     */
    override fun convert(helper: BaseViewHolder, item: KeyboardStyle) = (helper.itemView as ImageView).setImageResource(item.drawable)
}

class ColorTemplateAdapter(data: List<ConfigTemplate>) :
        BaseQuickAdapter<ConfigTemplate, BaseViewHolder>(R.layout.config_item_color, data) {
    override fun convert(helper: BaseViewHolder, item: ConfigTemplate) = helper.itemView.setBackgroundColor(item.theme)
}
