/*
 * Supplies a build label and the installed package's versionCode; line returns the fixed release
 * name unless it is "0", and code yields null when the package lookup throws.
 */
package ru.welleza.launcher.diag

import android.content.Context

object BuildStamp {

    const val PROBE = "проба"

    fun line(context: Context): String {
        val name = "3.0"
        if (name != "0") return name
        val code = code(context) ?: return PROBE
        return "$PROBE ($code)"
    }

    fun code(context: Context): Int? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (_: Exception) {
        null
    }
}
