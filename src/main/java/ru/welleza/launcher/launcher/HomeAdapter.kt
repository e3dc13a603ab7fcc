/*
 * Binds HomeItem tiles to item_app views for an AdapterView. App and Resume tiles show the app's
 * banner or icon, and the built-in tiles show a drawable resource with a label string loaded once
 * in the constructor. replace swaps the item list and the set of recently used packages, then
 * redraws. Item ids are positions, so they change when replace reorders items.
 */
package ru.welleza.launcher.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import ru.welleza.launcher.R

class HomeAdapter(
    context: Context,
    private var items: List<HomeItem>,
    private var recent: Set<String> = emptySet()
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)
    private val resumePrefix = context.getString(R.string.home_resume)
    private val allAppsLabel = context.getString(R.string.home_all_apps)
    private val favoritesLabel = context.getString(R.string.home_favorites_tile)
    private val serviceLabel = context.getString(R.string.home_service_tile)
    private val remoteLabel = context.getString(R.string.home_remote_tile)

    /**
     * newRecent defaults to the current set, so a caller that passes only items keeps the recent
     * marks.
     */
    fun replace(newItems: List<HomeItem>, newRecent: Set<String> = recent) {
        items = newItems
        recent = newRecent
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): HomeItem = items[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Views are recycled through convertView, so each branch must reset every visibility it
        // depends on. The recent mark is hidden first because only App tiles turn it on.
        val v = convertView ?: inflater.inflate(R.layout.item_app, parent, false)
        val icon = v.findViewById<ImageView>(R.id.appIcon)
        val banner = v.findViewById<ImageView>(R.id.appBanner)
        val label = v.findViewById<TextView>(R.id.appLabel)
        val recentMark = v.findViewById<TextView>(R.id.appRecent)
        recentMark.visibility = View.GONE
        // The when is exhaustive over the sealed HomeItem, so a new subtype needs its own branch
        // here.
        when (val item = items[position]) {
            is HomeItem.App -> {
                showEntry(banner, icon, item.entry)
                label.text = item.entry.label
                recentMark.visibility =
                    if (item.entry.packageName in recent) View.VISIBLE else View.GONE
            }
            is HomeItem.Resume -> {
                showEntry(banner, icon, item.entry)
                // A Resume tile puts the home_resume string and a space before the app label.
                label.text = "$resumePrefix ${item.entry.label}"
            }
            HomeItem.AllApps -> {
                showOwn(icon, banner, R.drawable.ic_all_apps)
                label.text = allAppsLabel
            }
            HomeItem.Favorites -> {
                showOwn(icon, banner, R.drawable.ic_favorites)
                label.text = favoritesLabel
            }
            HomeItem.Service -> {
                showOwn(icon, banner, R.drawable.ic_gear)
                label.text = serviceLabel
            }
            HomeItem.Remote -> {
                showOwn(icon, banner, R.drawable.ic_remote)
                label.text = remoteLabel
            }
        }
        return v
    }

    /** Собственные плитки: иконка из ресурсов, без баннера. */
    private fun showOwn(icon: ImageView, banner: ImageView, resId: Int) {
        // The icon is made visible again because a recycled view may have hidden it for a banner.
        icon.setImageResource(resId); icon.visibility = View.VISIBLE
        banner.visibility = View.GONE
    }
}

/** Плитки приложений: баннер, если он есть, иначе иконка. */
internal fun showEntry(banner: ImageView, icon: ImageView, entry: AppEntry) {
    val b = entry.banner
    // Exactly one of banner and icon ends up visible, which overrides whatever state a recycled
    // view brought with it.
    if (b != null) {
        banner.setImageDrawable(b); banner.visibility = View.VISIBLE
        icon.visibility = View.GONE
    } else {
        icon.setImageDrawable(entry.icon); icon.visibility = View.VISIBLE
        banner.visibility = View.GONE
    }
}
