package ru.welleza.launcher.other

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import ru.welleza.launcher.R
import ru.welleza.launcher.TestHosts
import ru.welleza.launcher.diag.StatusCode
import ru.welleza.launcher.support.SupportActivity
import ru.welleza.stub.VendorSite

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class SupportScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir: File = Files.createTempDirectory("support").toFile()
    private val site = VendorSite.start(0, dir).also { TestHosts.route("vendor.example", it.port()) }

    @After fun stop() { site.stop(); TestHosts.unroute("vendor.example") }

    /** Runs the main looper until [done] holds; the screen's threads post their results there. */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun sendReport(): String {
        ShadowAlertDialog.reset()
        screen.findViewById<Button>(R.id.supportSend).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == app.getString(R.string.support_send) }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    private lateinit var screen: SupportActivity

    @Test fun supportShowsQrAndSiteAndSendsReport() {
        File(dir, "support.txt").writeText("chat=https://chat.example/help\nchat_start=https://chat.example/help?start=<code>\nhelp=https://vendor.example/tv/help\n")
        screen = Robolectric.buildActivity(SupportActivity::class.java,
            Intent(app, SupportActivity::class.java)).setup().get()
        val code = StatusCode.of(app)
        assertEquals(code.code, screen.findViewById<TextView>(R.id.supportCode).text)
        // The QR comes once the site has sent the chat link.
        val qr = screen.findViewById<ImageView>(R.id.supportQr)
        waitFor { qr.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.support_hint_qr), screen.findViewById<TextView>(R.id.supportHint).text)
        assertEquals("Сайт: vendor.example/tv/help", screen.findViewById<TextView>(R.id.supportSite).text)

        assertEquals("Отчёт отправлен, номер обращения: 1", sendReport())
        val report = JSONObject(File(dir, "reports/1.json").readText())
        assertEquals(code.code, report.getString("sostoyanie"))
        assertTrue(report.getJSONObject("parts").has("ru.welleza.player"))

        // The stand-in takes one report a minute from one address.
        assertTrue(sendReport().matches(Regex("Отчёт уже отправляли недавно\\. Повторить можно через \\d+ с")))
    }
}
