package ru.welleza.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

/** Puts launchable apps into Robolectric's package manager, as a TV holds them. */
object TestApps {

    /** Installs [pkg] with one launcher activity named [label]; leanback apps are TV apps. */
    fun install(context: Context, pkg: String, label: String, leanback: Boolean = true): ComponentName {
        val app = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            flags = ApplicationInfo.FLAG_INSTALLED
            enabled = true
        }
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            nonLocalizedLabel = label
            applicationInfo = app
            exported = true
            enabled = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
        })
        pm.addOrUpdateActivity(activity)
        val component = ComponentName(pkg, activity.name)
        val category = if (leanback) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
        return component
    }
}
