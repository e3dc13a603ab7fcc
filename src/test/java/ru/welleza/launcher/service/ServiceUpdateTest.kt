/*
 * Runs the update row and the part installer against a VendorSite HTTP server that serves a
 * temporary folder, found through an override file in the app's external files dir. Each published
 * APK is random bytes listed in catalog.txt, and the shadow package manager is given the archive
 * info for the exact path the download will land at. Checks and downloads run on background
 * threads, so ServiceKit.waitFor spins the main looper until the expected dialog text shows.
 * Installs end only when ServiceKit.finishSession answers a session's status sender. tearDown
 * stops the server and clears the static receiver callbacks.
 */
package ru.welleza.launcher.service

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.service.ServiceKit.UPDATE
import ru.welleza.launcher.service.ServiceKit.click
import ru.welleza.launcher.service.ServiceKit.message
import ru.welleza.launcher.service.ServiceKit.press
import ru.welleza.launcher.service.ServiceKit.waitFor
import ru.welleza.launcher.update.UpdateChecker
import ru.welleza.launcher.update.UpdateInfo
import ru.welleza.launcher.update.UpdateInstaller
import ru.welleza.launcher.update.UpdateReceiver
import ru.welleza.stub.VendorSite

/**
 * Update row and the parts' installs against the stand-in vendor site on 127.0.0.1. Robolectric
 * cannot read signatures out of an APK, so the run tells its package manager, as the host would,
 * what each served archive holds (package, version code, signing key).
 */
@RunWith(RobolectricTestRunner::class)
class ServiceUpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val pm get() = shadowOf(app.packageManager)
    /**
     * One signing key shared by the installed app and every published archive, so signature checks
     * agree unless a test changes it.
     */
    private val key = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("30820122a1b2c3d4"))) }
    private lateinit var site: VendorSite
    private lateinit var dir: File

    @Before fun setUp() {
        dir = tmp.newFolder("site")
        // Port 0 lets the server take any free port; site.url builds addresses on it.
        site = VendorSite.start(0, dir)
        // Writing the version URL into the override file sends UpdateChecker's version request to
        // this server.
        File(app.getExternalFilesDir(null), UpdateChecker.URL_OVERRIDE_FILE).writeText(site.url("tv/version.php"))
        // The running app gets the same key as the archives, so a published update is signed like
        // the installed app.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = key
    }

    @After fun tearDown() {
        site.stop()
        // These callbacks are static; clearing them keeps one test's lists from collecting another
        // test's installs.
        UpdateReceiver.setOnFinished(null)
        UpdateReceiver.setOnSignatureClash(null)
    }

    /** Puts an APK into the site's folder and tells the package manager what the download holds. */
    private fun publish(file: String, pkg: String, code: Int, release: String, name: String = release, bytes: Int = 300_000) {
        // Random content gives every run's file a fresh sha256, so hashes from an earlier publish
        // never match by chance.
        File(dir, file).writeBytes(Random.nextBytes(bytes))
        // Catalog fields in order: file, package, device filter (* for any), release, version
        // code, name, note. Appending lets several parts share one catalog.
        File(dir, "catalog.txt").appendText("$file | $pkg | * | $release | $code | $name | Новые темы\n")
        val device = UpdateChecker(app).device()
        // The path must equal the installer's download target, built from device, name and code.
        // With name 0.44.0 and code 152 it is dragon-tv-<device>-0.44.0-152.apk in
        // UpdateInstaller.DIR.
        val target = File(File(app.getExternalFilesDir(null), UpdateInstaller.DIR), "dragon-tv-$device-$name-$code.apk")
        @Suppress("DEPRECATION")
        pm.setPackageArchiveInfo(target.absolutePath, PackageInfo().apply {
            packageName = pkg; versionCode = code; signingInfo = key
        })
    }

    private fun service(): Activity = Robolectric.buildActivity(ServiceActivity::class.java).setup().get()

    private fun checkAndWait(activity: Activity, expected: String) {
        // The click starts a background check; waitFor then polls the latest dialog's message for
        // up to ten seconds.
        click(activity, UPDATE)
        waitFor("'$expected'") { message().contains(expected) }
    }

    @Test fun newerApkIsFoundDownloadedVerifiedAndInstalled() {
        // Without the install right, the flow has to detour through the unknown-sources settings
        // screen before downloading.
        pm.setCanRequestPackageInstalls(false)
        // Release 1.8 is what the dialogs show; name 0.44.0 only goes into the download's file
        // name.
        publish("dragon-152.apk", app.packageName, 152, "1.8", "0.44.0")
        val activity = service()
        checkAndWait(activity, "Вышла версия 1.8")
        assertEquals("Найдено обновление 1.8", ServiceKit.about(activity, UPDATE))
        // The first positive press accepts the update; the second, on the explain dialog, opens
        // the settings screen.
        press(AlertDialog.BUTTON_POSITIVE)
        // No install right yet: the explain dialog sends the user to this app's settings screen.
        press(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:${app.packageName}", settings.intent.dataString)
        // The right is granted before the result is delivered, so the result handler finds it and
        // goes on to download.
        pm.setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // The progress dialog is captured now, because later dialogs replace the latest one that
        // ServiceKit.dialog returns.
        val progress = ServiceKit.dialog()
        val installer = app.packageManager.packageInstaller
        // A session appears only after download and verification, so its appearance marks the end
        // of the background work.
        waitFor("a session") { installer.allSessions.isNotEmpty() }
        assertEquals("Скачиваю обновление… 100%", message(progress))
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)

        // A success status with the package name makes the receiver log update_installed with ok
        // true, read back from the first file DragonLog.days returns.
        ServiceKit.finishSession(session.sessionId, PackageInstaller.STATUS_SUCCESS, app.packageName)
        val log = DragonLog.days(app).first().readText()
        assertTrue(log, log.contains("\"name\":\"update_installed\",\"ok\":true"))
    }

    @Test fun sameVersionIsLatestOtherDeviceGetsNoneAChangedFileFailsItsHashAndNoSiteFails() {
        pm.setCanRequestPackageInstalls(true)
        // Publishing code 151 offers nothing newer than the running build, which the dialog
        // reports as the latest, showing release 1.7.
        publish("dragon-151.apk", app.packageName, 151, "1.7")
        val activity = service()
        checkAndWait(activity, "Установлена последняя версия (1.7)")

        // The rewritten catalog holds only an entry filtered to another device, with five fields,
        // so this device gets no update.
        File(dir, "catalog.txt").writeText("dragon-151.apk | ${app.packageName} | tcl-only | 1.7 | 151\n")
        checkAndWait(activity, "Для этого устройства (${UpdateChecker(app).device()}) обновлений нет")

        // publish appends, so the catalog now holds the filtered line and a 152 line for any
        // device.
        publish("dragon-152.apk", app.packageName, 152, "1.8")
        checkAndWait(activity, "Вышла версия 1.8")
        // The file on the site changes after the check: the download no longer matches its sha256.
        File(dir, "dragon-152.apk").writeBytes(Random.nextBytes(1000))
        // Accepting downloads the changed bytes; the hash check fails before any install session
        // is opened.
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor("the failure") { message().contains("Не получилось: sha256_mismatch") }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        // With the server stopped, the next check's connection is refused and the exception's
        // simple name is shown.
        site.stop()
        checkAndWait(activity, "Не получилось: ConnectException")
    }

    @Test fun homeScreenChecksTheSameSiteInTheBackground() {
        publish("dragon-152.apk", app.packageName, 152, "1.8")
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        // Only building the home is needed: it starts a check on its own, and lastAvailable
        // records the found code 152.
        waitFor("the background check") { UpdateChecker(app).lastAvailable()?.versionCode == 152 }
    }

    @Test fun anAnswerWithoutAStatusFailsTheInstall() {
        val done = mutableListOf<String>()
        UpdateReceiver.setOnFinished { pkg, ok -> done += "$pkg $ok" }
        // Robolectric's session answers the commit with no status in it.
        UpdateInstaller(app).install(tmp.newFile("dragon.apk"), UpdateInfo(UpdateChecker(app).device(),
            "1.8", 152, "", 0, "", 21, "", "", app.packageName))
        // The UpdateInfo is built by hand with an empty URL, and the default shadow session
        // answers the commit with no EXTRA_STATUS. The receiver must treat that as a failure,
        // calling back with false and showing a toast with a code in parentheses.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("${app.packageName} false"), done)
        assertEquals("Обновление не установилось (1)", ShadowToast.getTextOfLatestToast())
    }

    /**
     * WaitingSession keeps each commit's sender, so both installs stay open until finishSession
     * answers them one at a time.
     */
    @Config(shadows = [WaitingSession::class])
    @Test fun partsKeepEachOthersFilesAndTheReceiverNamesThePackage() {
        publish("player-12.apk", "ru.welleza.player", 12, "2.1", bytes = 5000)
        publish("files-7.apk", "ru.welleza.files", 7, "1.0", bytes = 5000)
        @Suppress("DEPRECATION")
        pm.installPackage(PackageInfo().apply { packageName = "ru.welleza.player"; versionCode = 5 })
        val device = UpdateChecker(app).device()
        // part points at the server copy of the file, with size 5000 matching the published byte
        // count.
        fun part(pkg: String, file: String, code: Int, name: String) = UpdateInfo(device, name, code,
            site.url("apk/$file"), 5000, "", 21, "", "", pkg, name)
        val player = part("ru.welleza.player", "player-12.apk", 12, "2.1")
        val files = part("ru.welleza.files", "files-7.apk", 7, "1.0")
        val installer = UpdateInstaller(app)
        // Both files must still exist after both downloads, so downloading one part must not
        // remove the other's file.
        val playerApk = installer.download(player).getOrThrow()
        val filesApk = installer.download(files).getOrThrow()
        assertTrue(playerApk.isFile && filesApk.isFile)
        // A newer-than-installed check compares with the part's own installed version (5), and
        // an archive of another package is refused.
        assertTrue(installer.verify(playerApk, player.copy(codeExact = false)).isSuccess)
        assertEquals("wrong_package", installer.verify(filesApk, player).exceptionOrNull()?.message)

        val done = mutableListOf<String>()
        val clash = mutableListOf<String>()
        UpdateReceiver.setOnFinished { pkg, ok -> done += "$pkg $ok" }
        UpdateReceiver.setOnSignatureClash { clash += it }
        installer.install(playerApk, player)
        installer.install(filesApk, files)
        // Sorted by id, the sessions follow install order, and each carries its own part's
        // package.
        val sessions = app.packageManager.packageInstaller.allSessions.sortedBy { it.sessionId }
        assertEquals(listOf("ru.welleza.player", "ru.welleza.files"), sessions.map { it.appPackageName })
        ServiceKit.finishSession(sessions[0].sessionId, PackageInstaller.STATUS_SUCCESS)
        // No package name extra is sent here, so the receiver names the package on its own. A
        // conflict status counts as a failed finish and is also reported as a signature clash for
        // that package.
        ServiceKit.finishSession(sessions[1].sessionId, PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertEquals(listOf("ru.welleza.player true", "ru.welleza.files false"), done)
        assertEquals(listOf("ru.welleza.files"), clash)
    }
}
