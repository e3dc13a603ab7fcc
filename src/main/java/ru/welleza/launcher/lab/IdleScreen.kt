/*
 * Lists the idle screen choices, each with a title string and an optional raw video (0 for the
 * clock), and reads the saved choice.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.content.Context

import ru.welleza.launcher.R

internal enum class IdleScreen(val title: Int, val video: Int = 0) {
    CLOCK(R.string.lab_idle_clock),
    FULL_HD(R.string.lab_idle_full_hd, R.raw.idle_full_hd),
    HD_PLUS(R.string.lab_idle_hd_plus, R.raw.idle_hd_plus),
    QUIET_LIGHT(R.string.lab_idle_quiet_light, R.raw.idle_quiet_light),
    NORTHERN_LAKE(R.string.lab_idle_northern_lake, R.raw.idle_northern_lake),
    CAT_AND_DOG(R.string.lab_idle_cat_and_dog, R.raw.idle_cat_and_dog);
    companion object { fun selected(activity: Activity): IdleScreen {
        val name = activity.getSharedPreferences("lab_idle", Context.MODE_PRIVATE).getString("screen", null)
        // A missing or unknown stored name, such as one from a renamed entry, falls back to CLOCK.
        return entries.firstOrNull { it.name == name } ?: CLOCK
    } }
}
