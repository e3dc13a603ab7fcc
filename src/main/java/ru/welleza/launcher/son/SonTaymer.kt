package ru.welleza.launcher.son

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import ru.welleza.launcher.log.DragonLog

// «Время сна»: срок хранится в настройках, срабатывание идёт через
// будильники setAlarmClock — предупреждение за минуту и само действие в срок.
object SonTaymer {

    // Слова обязаны совпасть со словами в SonReceiver буквально.
    object Deystvie {
        const val POGASIT = "pogasit"
        const val CHASY = "chasy"
    }

    private const val PREFS = "dragon_son"
    private const val KEY_KONETS = "konets"
    private const val KEY_MINUT = "minut"
    private const val KEY_DEYSTVIE = "deystvie"

    const val PREDUPREDIT_ZA_MS = 60_000L

    // Сроки в минутах.
    val SROKI = listOf(15, 30, 60, 90, 120, 180)

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Сбой чтения считаем как «сна нет».
    fun konets(c: Context): Long = try { prefs(c).getLong(KEY_KONETS, 0L) } catch (e: Exception) { 0L }

    /**
     * Zero both when no timer is stored and when the end time has passed, so callers never get a
     * negative remainder.
     */
    fun ostalos(c: Context, now: Long = System.currentTimeMillis()): Long {
        val k = konets(c)
        return if (k <= 0L) 0L else (k - now).coerceAtLeast(0L)
    }

    fun stoit(c: Context): Boolean = ostalos(c) > 0

    fun ostatokSlovami(c: Context): String {
        val ms = ostalos(c)
        if (ms <= 0L) return ""
        // Rounds up to whole minutes: 61 000 ms gives 2 minutes, 90 minutes gives "1:30", 59
        // minutes gives "59 мин".
        val minut = ((ms + 59_999L) / 60_000L).toInt()
        val h = minut / 60
        val m = minut % 60
        return if (h > 0) String.format("%d:%02d", h, m) else String.format("%d мин", m)
    }

    // Какой срок выбран, чтобы метка горела на нужном, а не на первом попавшемся.
    fun vybrannyySrok(c: Context): Int = if (stoit(c)) try { prefs(c).getInt(KEY_MINUT, 0) } catch (e: Exception) { 0 } else 0

    // Что делать по сроку; по умолчанию — гасить экран.
    fun deystvie(c: Context): String = try {
        prefs(c).getString(KEY_DEYSTVIE, Deystvie.POGASIT) ?: Deystvie.POGASIT
    } catch (e: Exception) { Deystvie.POGASIT }

    fun zapomnitDeystvie(c: Context, deystvie: String) {
        prefs(c).edit().putString(KEY_DEYSTVIE, deystvie).apply()
    }

    // Хранилище пишем до будильника.
    fun postavit(c: Context, minut: Int, deystvie: String, log: DragonLog) {
        // Int times Long yields Long, so large minute counts do not overflow; 90 minutes puts the
        // end 5 400 000 ms ahead.
        val konets = System.currentTimeMillis() + minut * 60_000L
        // apply updates the in-memory values at once, so the receiver sees the new end time even
        // before the disk write completes.
        prefs(c).edit().putLong(KEY_KONETS, konets).putInt(KEY_MINUT, minut).putString(KEY_DEYSTVIE, deystvie).apply()
        zavesti(c, konets)
        log.event("son_postavlen", true, "minut=$minut deystvie=$deystvie")
    }

    fun otmenit(c: Context, log: DragonLog) {
        // The chosen action is kept, so it stays the default for the next timer.
        prefs(c).edit().remove(KEY_KONETS).remove(KEY_MINUT).apply()
        snyat(c)
        log.event("son_otmenen", true)
    }

    // Срок вышел, приёмник уже отработал: чистим запись сна и будильники.
    fun snyatPoSroku(c: Context, log: DragonLog) {
        prefs(c).edit().remove(KEY_KONETS).remove(KEY_MINUT).apply()
        snyat(c)
        log.event("son_snyat_po_sroku", true)
    }

    // После перезагрузки или обновления ставим будильники заново; просроченный сон стираем.
    fun vosstanovit(c: Context, log: DragonLog) {
        val konets = konets(c)
        if (konets <= 0L) return
        // An end time already in the past is erased without running the action; the missed timer
        // is only logged.
        if (konets <= System.currentTimeMillis()) {
            prefs(c).edit().remove(KEY_KONETS).apply()
            log.event("son_prosrochen", true, "konets=$konets")
            return
        }
        zavesti(c, konets)
        log.event("son_vosstanovlen", true, "ostalos_ms=${konets - System.currentTimeMillis()}")
    }

    // --- будильники ---

    private fun alarmy(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

    // FLAG_IMMUTABLE (с API 23) вместе с FLAG_UPDATE_CURRENT; два будильника
    // различаются только действием, оно же задаёт requestCode.
    private fun signal(c: Context, chto: String, kogda: Long): PendingIntent {
        val intent = Intent(c, SonReceiver::class.java).setAction(chto)
        val immutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The requestCode comes from the action's hashCode, so each action has one slot and a new
        // timer replaces the previous one. The time is not part of the intent.
        return PendingIntent.getBroadcast(c, chto.hashCode(), intent, immutable or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun zavesti(c: Context, konets: Long) {
        val am = alarmy(c) ?: return
        val predupredit = konets - PREDUPREDIT_ZA_MS
        try {
            // With a minute or less left, only the final alarm is set and no warning is shown.
            if (predupredit > System.currentTimeMillis()) {
                am.setAlarmClock(
                    AlarmManager.AlarmClockInfo(predupredit, null),
                    signal(c, SonReceiver.PREDUPREZHDENIE, predupredit)
                )
            }
            am.setAlarmClock(AlarmManager.AlarmClockInfo(konets, null), signal(c, SonReceiver.POGASIT, konets))
        } catch (e: Exception) { /* будильник не поставлен — молча уходим */ }
    }

    private fun snyat(c: Context) {
        val am = alarmy(c) ?: return
        try {
            // Time 0 is enough to cancel, because only the action and requestCode identify the
            // alarm.
            am.cancel(signal(c, SonReceiver.PREDUPREZHDENIE, 0))
            am.cancel(signal(c, SonReceiver.POGASIT, 0))
        } catch (e: Exception) { }
    }
}
