package ru.welleza.launcher.other

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import ru.welleza.launcher.R
import ru.welleza.launcher.TestApps
import ru.welleza.launcher.TestHosts
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.launcher.PartCardActivity
import ru.welleza.launcher.launcher.Partner
import ru.welleza.launcher.launcher.PartsActivity
import ru.welleza.launcher.launcher.PartsChecker
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.service.ServiceKit.finishSession
import ru.welleza.launcher.service.WaitingSession
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.update.UpdateInstaller
import ru.welleza.stub.VendorSite

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television", shadows = [WaitingSession::class])
class PartsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    private val dir: File = Files.createTempDirectory("parts").toFile()
    private val site = VendorSite.start(0, dir).also { TestHosts.route("updates.example", it.port()) }
    private val key = arrayOf(Signature("3082a1b2c3d4"))
    private lateinit var parts: ActivityController<PartsActivity>

    @After fun stop() { site.stop(); TestHosts.unroute("updates.example") }

    private fun waitFor(done: () -> Boolean) {
        repeat(500) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun signing() = Shadow.newInstanceOf(SigningInfo::class.java).also {
        (Shadow.extract(it) as ShadowSigningInfo).setSignatures(key)
    }

    /** Publishes [file] on the stand-in; the device's parser reads it as [pkg] [code] signed with [key]. */
    private fun publish(file: String, partner: Partner, release: String, code: Int) {
        File(dir, file).writeBytes("apk of ${partner.packageName} $code".toByteArray())
        File(dir, "catalog.txt").appendText("$file | ${partner.packageName} | * | $release | $code\n")
        val info = PartsChecker.PartNews(partner, release, code, "", 0, "").toUpdateInfo(DeviceFace.current(app))
        val target = File(File(app.getExternalFilesDir(null), UpdateInstaller.DIR), info.fileName)
        pm.setPackageArchiveInfo(target.absolutePath, PackageInfo().apply {
            packageName = partner.packageName
            @Suppress("DEPRECATION") versionCode = code
            signingInfo = signing()
        })
    }

    private fun installAsSystem(pkg: String, label: String, code: Int) {
        TestApps.install(app, pkg, label)
        @Suppress("DEPRECATION")
        pm.getInternalMutablePackageInfo(pkg).versionCode = code
    }

    private fun rowState(list: ListView, pos: Int) =
        ((list.adapter.getView(pos, null, list) as LinearLayout).getChildAt(1) as LinearLayout)
            .getChildAt(1).let { (it as TextView).text.toString() }

    private fun openParts(): Pair<PartsActivity, ListView> {
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing()
        publish("player-2.apk", Partner.PLAYER, "2.0", 20)
        publish("files-3.apk", Partner.FILES, "3.1", 31)
        parts = Robolectric.buildActivity(PartsActivity::class.java, Intent(app, PartsActivity::class.java)).setup()
        val screen = parts.get()
        val hint = screen.findViewById<TextView>(R.id.partsHint)
        waitFor { hint.text == app.getString(R.string.parts_hint_choose) }
        return screen to screen.findViewById(R.id.partsList)
    }

    @Test fun picksDownloadAndInstallPartsOneByOne() {
        val (screen, list) = openParts()
        assertEquals("Не стоит — можно поставить", rowState(list, 0))
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        screen.findViewById<Button>(R.id.partsGo).performClick()

        val installer = app.packageManager.packageInstaller
        waitFor { installer.allSessions.size == 1 }
        assertEquals("ru.welleza.player", installer.allSessions[0].appPackageName)
        assertEquals("Ставлю 1 из 2…", screen.findViewById<TextView>(R.id.partsHint).text)
        // Both parts were downloaded and kept until their turn.
        assertEquals(2, File(app.getExternalFilesDir(null), UpdateInstaller.DIR).list()!!.count { it.endsWith(".apk") })
        // The system's install confirmation pauses the screen; the second part still waits its turn.
        parts.pause().resume()

        installAsSystem("ru.welleza.player", "Плеер", 20)
        finishSession(installer.allSessions[0].sessionId, PackageInstaller.STATUS_SUCCESS)
        waitFor { installer.allSessions.size == 2 }
        assertEquals("ru.welleza.files", installer.allSessions[1].appPackageName)
        installAsSystem("ru.welleza.files", "Файлы", 31)
        finishSession(installer.allSessions[1].sessionId, PackageInstaller.STATUS_SUCCESS)
        waitFor { rowState(list, 1) == "Стоит, свежая" }
        assertEquals("Стоит, свежая", rowState(list, 0))

        // The card of an installed part opens it with the current theme.
        val card = Robolectric.buildActivity(PartCardActivity::class.java,
            PartCardActivity.intentFor(app, Partner.PLAYER)).setup().get()
        assertEquals("Стоит", card.findViewById<TextView>(R.id.cardState).text)
        val open = card.findViewById<LinearLayout>(R.id.cardButtons).getChildAt(0) as Button
        assertEquals("Открыть", open.text)
        open.performClick()
        val started = shadowOf(card).nextStartedActivity
        assertEquals("ru.welleza.player", started.component?.packageName)
        assertEquals(DragonTheme.current(app).key, started.getStringExtra(Partner.EXTRA_THEME))
    }

    @Test fun aChangedFileFailsItsCheckAndAStoppedSiteFailsTheDownload() {
        val (screen, list) = openParts()
        // The file changes on the site after the list came, so its sha256 no longer matches.
        File(dir, "files-3.apk").writeText("changed")
        list.performItemClick(null, 1, 1)
        val go = screen.findViewById<Button>(R.id.partsGo)
        go.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Файлы: файл не прошёл проверку" }
        assertTrue(DragonLog.days(app).first().readText().contains("part_verify_failed"))
        site.stop()
        waitFor { go.isEnabled }
        go.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Файлы: не скачалось" }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun signatureClashShowsItsDialog() {
        val (screen, list) = openParts()
        list.performItemClick(null, 1, 1)
        screen.findViewById<Button>(R.id.partsGo).performClick()
        val installer = app.packageManager.packageInstaller
        waitFor { installer.allSessions.size == 1 }
        finishSession(installer.allSessions[0].sessionId, PackageInstaller.STATUS_FAILURE_CONFLICT)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Файлы: подпись не совпала",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(screen.findViewById<Button>(R.id.partsGo).isEnabled.not())
    }
}
