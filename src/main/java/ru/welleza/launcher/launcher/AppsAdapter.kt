package ru.welleza.launcher.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ru.welleza.launcher.R

/** Плитки экрана «Все приложения»: баннер, если он есть, иначе иконка, и подпись. */
class AppsAdapter(context: Context, private val entries: List<AppEntry>) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getCount() = entries.size
    override fun getItem(position: Int) = entries[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: inflater.inflate(R.layout.item_app, parent, false)
        val icon = v.findViewById<ImageView>(R.id.appIcon)
        val banner = v.findViewById<ImageView>(R.id.appBanner)
        val entry = entries[position]
        // The home tiles' rule; a recycled view gets both visibilities set again.
        showEntry(banner, icon, entry)
        v.findViewById<TextView>(R.id.appLabel).text = entry.label
        return v
    }
}
