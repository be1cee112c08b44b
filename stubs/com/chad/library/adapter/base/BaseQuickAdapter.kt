// Stand-in for BRVAH's BaseQuickAdapter: a list adapter with one item layout, bound in convert().
package com.chad.library.adapter.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Every holder is a plain BaseViewHolder, and there are no headers, footers or empty view, unlike
 * BRVAH.
 */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, val data: List<T>) : RecyclerView.Adapter<K>() {
    protected abstract fun convert(helper: K, item: T)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as K

    override fun onBindViewHolder(holder: K, position: Int) = convert(holder, data[position])

    override fun getItemCount() = data.size
}
