/*
 * Formats dates in a time zone the user picks, stored under "zone" in the "lab_time" preferences.
 * showPicker writes the chosen id and calls changed before closing. The picker labels come from
 * R.array.lab_time_zones, while the stored id comes from zones at the same index. Both lists must
 * therefore keep the same order and length.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import ru.welleza.launcher.R

/**
 * Единый выбор часового пояса для лабораторных экранов; пользователь задаёт пояс вручную.
 */
internal object LabTime {
    private val zones = arrayOf("system","Europe/Kaliningrad","Europe/Moscow","Europe/Samara","Asia/Yekaterinburg","Asia/Omsk","Asia/Krasnoyarsk","Asia/Irkutsk","Asia/Yakutsk","Asia/Vladivostok","Asia/Magadan","Asia/Kamchatka")
    /**
     * With nothing stored, the default is zones[1], not "system".
     */
    private fun selected(context: Context) = context.getSharedPreferences("lab_time", Context.MODE_PRIVATE).getString("zone", zones[1]) ?: zones[1]
    /**
     * A new formatter is built on each call with a Russian locale, so no formatter state is shared
     * between calls.
     */
    fun format(context: Context, date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale("ru")).apply {
        // "system" maps to the device default; Java's getTimeZone returns GMT for an id it does
        // not recognise.
        timeZone = selected(context).let { if (it == "system") TimeZone.getDefault() else TimeZone.getTimeZone(it) }
    }.format(date)
    fun showPicker(activity: Activity, changed: () -> Unit) {
        AlertDialog.Builder(activity).setTitle(R.string.lab_time_zone)
            .setSingleChoiceItems(R.array.lab_time_zones, zones.indexOf(selected(activity))) { d, item ->
                activity.getSharedPreferences("lab_time", Context.MODE_PRIVATE).edit().putString("zone", zones[item]).apply(); changed(); d.dismiss()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }
}
