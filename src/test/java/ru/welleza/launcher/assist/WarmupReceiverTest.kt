/*
 * Checks that the warmup broadcast is acted on only when the package named in its EXTRA_OT extra
 * has the same signatures as the launcher. Each broadcast logs a warmup_signal event with an ok
 * flag, and only an accepted one also logs vosk_model_warm. The events are read back from
 * DragonLog's day files, one JSON object per line.
 */
package ru.welleza.launcher.assist

import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.voice.WarmupReceiver

@RunWith(RobolectricTestRunner::class)
class WarmupReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers a bare package with a single signature, enough for a signature comparison.
     */
    private fun install(pkg: String, sign: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            signatures = arrayOf(Signature(sign))
        },
    )

    /**
     * Reads every line of every day file, so events pile up across broadcasts and each later list
     * is one longer.
     */
    private fun events(name: String) = DragonLog.days(app).flatMap { it.readLines() }
        .map { JSONObject(it) }.filter { it.optString("name") == name }

    @Test fun gotovsyaIsTakenOnlyFromAPackageSignedLikeThisOne() {
        // The launcher's own signatures are set to match the helper package and not the stranger.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .signatures = arrayOf(Signature("0a1b2c"))
        install("ru.welleza.helper", "0a1b2c")
        install("com.stranger", "ffeedd")
        // 320 shl 20 is 335,544,320 bytes available out of 1 shl 30 = 1,073,741,824 total.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { availMem = 320L shl 20; totalMem = 1L shl 30 },
        )

        app.sendBroadcast(Intent(WarmupReceiver.ACTION).putExtra(WarmupReceiver.EXTRA_OT, "com.stranger"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false), events("warmup_signal").map { it.getBoolean("ok") })
        // A refused signal logs no warmup event at all.
        assertTrue(events("vosk_model_warm").isEmpty())
        // Any app can name the launcher itself as the sender; that name matches itself and proves nothing.
        app.sendBroadcast(Intent(WarmupReceiver.ACTION).putExtra(WarmupReceiver.EXTRA_OT, app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false), events("warmup_signal").map { it.getBoolean("ok") })

        app.sendBroadcast(Intent(WarmupReceiver.ACTION).putExtra(WarmupReceiver.EXTRA_OT, "ru.welleza.helper"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false, true), events("warmup_signal").map { it.getBoolean("ok") })
        // Only the one accepted signal leads to a warmup.
        assertEquals(1, events("vosk_model_warm").size)
    }
}
