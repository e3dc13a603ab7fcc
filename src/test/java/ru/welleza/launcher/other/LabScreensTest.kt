package ru.welleza.launcher.other

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.welleza.launcher.lab.IdleClockActivity
import ru.welleza.launcher.lab.LabTime
import ru.welleza.launcher.lab.TvGamesActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class LabScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = Robolectric.buildActivity(IdleClockActivity::class.java,
        Intent(app, IdleClockActivity::class.java)).setup().get()

    private fun content(activity: android.app.Activity) =
        (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0)

    @Test fun idleClockShowsTime() {
        val clock = content(idle()) as TextView
        assertEquals(LabTime.format(app, Date(), "HH:mm"), clock.text)
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test fun idleVideoThatFailsFallsBackToClock() {
        app.getSharedPreferences("lab_idle", Context.MODE_PRIVATE).edit().putString("screen", "NORTHERN_LAKE").commit()
        val screen = idle()
        val video = content(screen) as VideoView
        shadowOf(video).onErrorListener.onError(null, 1, 0)
        assertEquals(LabTime.format(app, Date(), "HH:mm"), (content(screen) as TextView).text)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test fun gamesPageComesFromAssets() {
        val games = Robolectric.buildActivity(TvGamesActivity::class.java,
            Intent(app, TvGamesActivity::class.java)).setup().get()
        val web = games.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val start = shadowOf(web).lastLoadedUrl
        assertEquals("https://appassets.androidplatform.net/tv-games/index.html", start)
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, request(start))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("function tvCatalogBack()"))
        // Outside tv-games/, other hosts and climbing paths are refused.
        for (url in listOf("https://example.com/tv-games/index.html",
                "https://appassets.androidplatform.net/phone-remote.html",
                "https://appassets.androidplatform.net/tv-games/../phone-remote.html")) {
            assertEquals(url, 403, client.shouldInterceptRequest(web, request(url))!!.statusCode)
        }
        assertEquals(404, client.shouldInterceptRequest(web,
            request("https://appassets.androidplatform.net/tv-games/none.js"))!!.statusCode)
    }
}
