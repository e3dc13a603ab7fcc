/*
 * Shows a dialog for a part whose installed copy has a different signature and, if the user
 * agrees, tries to start its removal. pokazat looks the package up among the Partner entries,
 * builds the title and text from the part's label, and wires the positive button to udalit. udalit
 * tries the system uninstall screen first, then the app details screen, and falls back to a toast
 * asking for manual removal. Each step is logged through DragonLog.
 */
package ru.welleza.launcher.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import ru.welleza.launcher.R
import ru.welleza.launcher.log.DragonLog

/**
 * Подсказка, когда у части стоит версия с другой подписью: диалог с объяснением
 * и предложением удалить эту часть.
 */
object PodpisNeSovpala {

    /**
     * Показать диалог подсказки для [pkg]. Возвращает false, если пакет не относится к частям.
     */
    fun pokazat(activity: Activity, pkg: String, log: DragonLog): Boolean {
        val partner = Partner.entries.find { it.packageName == pkg } ?: return false
        val analog = activity.getString(partner.labelRes)
        return try {
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.chast_podpis_title, analog))
                .setMessage(activity.getString(R.string.chast_podpis_text, analog))
                .setPositiveButton(R.string.chast_podpis_udalit) { _, _ ->
                    udalit(activity, pkg, log)
                }
                .setNegativeButton(R.string.service_lost_later, null)
                .show()
            log.event("chast_podpis_okno", true, pkg)
            true
        } catch (e: Exception) {
            log.event("chast_podpis_okno", false, "$pkg ${e.javaClass.simpleName}")
            // If showing the dialog throws, the exception class is logged and the method still
            // returns true.
            true
        }
    }

    /**
     * Запустить удаление: системный диалог по ACTION_UNINSTALL_PACKAGE, при
     * неудаче — экран сведений приложения. Если ничего не открылось — подсказка
     * удалить вручную.
     */
    private fun udalit(activity: Activity, pkg: String, log: DragonLog) {
        val probi = listOf(
            "uninstall" to Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:$pkg")),
            "details" to Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
        )
        for ((sposob, intent) in probi) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A null result means no activity on the device handles this intent, so the next way
            // is tried without starting anything.
            if (intent.resolveActivity(activity.packageManager) == null) {
                log.event("chast_udalenie_otkryto", false, "$pkg $sposob no_activity")
                continue
            }
            try {
                activity.startActivity(intent)
                log.event("chast_udalenie_otkryto", true, "$pkg $sposob")
                // Returning here means the toast appears only when neither intent could be
                // started.
                return
            } catch (e: Exception) {
                log.event("chast_udalenie_otkryto", false, "$pkg $sposob ${e.javaClass.simpleName}")
            }
        }

        // Reached only after both intents were missing or threw; a failure to show the toast is
        // swallowed.
        try {
            Toast.makeText(activity, R.string.chast_podpis_udalit_vruchnuyu, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // ignore
        }
    }
}
