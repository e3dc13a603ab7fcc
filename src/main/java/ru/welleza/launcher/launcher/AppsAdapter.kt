package ru.welleza.launcher.launcher

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

// SKELETON: to be written (issue 4).
class AppsAdapter(private val context: Context, private val entries: List<AppEntry>) : BaseAdapter() {
    override fun getCount() = entries.size
    override fun getItem(position: Int) = entries[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = View(context)
}
