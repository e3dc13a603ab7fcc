package ru.welleza.launcher.son

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.welleza.launcher.assist.DragonAccessibilityService
import ru.welleza.launcher.log.DragonLog

// Будильник таймера сна приходит сюда: за минуту до срока — предупреждение,
// в срок — выход на домашний экран и гашение экрана либо открытие часов.
// После перезагрузки или обновления будильники ставятся заново.
class SonReceiver : BroadcastReceiver() {

    // Слова обязаны совпасть со словами в SonTaymer буквально.
    companion object {
        const val PREDUPREZHDENIE = "ru.welleza.son.PREDUPREZHDENIE"
        const val POGASIT = "ru.welleza.son.POGASIT"
    }

    /**
     * A null intent or unknown action matches no branch and is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val log = DragonLog(context)
        when (intent?.action) {

            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> SonTaymer.vosstanovit(context, log)

            PREDUPREZHDENIE -> {
                // Сон уже снят — предупреждать не о чем.
                if (!SonTaymer.stoit(context)) return
                log.event("son_predupredil", true)
                SonPredupredenie.pokazat(context)
            }

            POGASIT -> {
                // An alarm arriving after the timer was cancelled finds no stored end time and
                // does nothing.
                if (SonTaymer.konets(context) <= 0) return
                // The action is read before snyatPoSroku clears the timer record.
                val chem = SonTaymer.deystvie(context)
                SonTaymer.snyatPoSroku(context, log)
                SonPredupredenie.zabyt()
                if (chem == SonTaymer.Deystvie.CHASY) pokazatChasy(context, log) else usypit(context, log)
            }
        }
    }

    // Уходим на домашний экран и гасим экран; успехом считается хотя бы одно из двух.
    private fun usypit(context: Context, log: DragonLog) {
        // Each call is wrapped on its own, so a throw while going home does not skip blanking the
        // screen.
        val pokazanLauncher = try { DragonAccessibilityService.globalHome() } catch (e: Exception) { false }
        val ekranVyklyuchen = try { DragonAccessibilityService.pogasitEkran() } catch (e: Exception) { false }
        log.event(
            "son_srabotal", pokazanLauncher || ekranVyklyuchen,
            "pokaz_ostanovlen=$pokazanLauncher ekran_pogashen=$ekranVyklyuchen"
        )
    }

    private fun pokazatChasy(context: Context, log: DragonLog) {
        val pokazanLauncher = try { DragonAccessibilityService.globalHome() } catch (e: Exception) { false }
        val chasy = try { DragonAccessibilityService.otkrytChasy() } catch (e: Exception) { false }
        // Here success depends only on the clock opening; going home is just recorded.
        log.event("son_srabotal", chasy, "deystvie=chasy pokaz_ostanovlen=$pokazanLauncher chasy=$chasy")
    }
}
