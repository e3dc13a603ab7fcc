package ru.welleza.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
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

    /** As [install], and the app's activity carries a banner (a plain colour), as TV apps do. */
    fun installWithBanner(context: Context, pkg: String, label: String): ComponentName {
        val component = install(context, pkg, label)
        val activity = context.packageManager.getActivityInfo(component, 0).apply { banner = BANNER_RES }
        shadowOf(context.packageManager).apply {
            addOrUpdateActivity(activity)
            addDrawableResolution(pkg, BANNER_RES, ColorDrawable(0xFF3366CC.toInt()))
        }
        return component
    }

    private const val BANNER_RES = 0x7f010001
}
