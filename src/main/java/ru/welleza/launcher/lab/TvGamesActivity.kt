/*
 * Hosts a full-screen WebView that loads a games catalog from the app's bundled assets under one
 * fixed https host, with the activity itself answering every request. onCreate builds the WebView
 * and its client, and the client sends each URL through assetPath. Paths that assetPath accepts
 * are streamed from assets; all others get an empty error response from unavailable. Back presses
 * go first to the page's tvCatalogBack function, and the activity finishes only when that call
 * does not report true. The resume, pause and destroy callbacks forward to the same WebView held
 * in browser.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.IOException

/** Browser games served from bundled assets in a locked-down WebView. */
internal class TvGamesActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake during play while the window covers the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        browser = WebView(this).apply {
            setBackgroundColor(0xFF101622.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // With file and content access off, the page can reach assets only through
            // shouldInterceptRequest below.
            settings.setAllowFileAccess(false)
            settings.setAllowContentAccess(false)
            isFocusableInTouchMode = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning true cancels the navigation, so only asset URLs and about:blank
                    // ever load in the frame; other links are dropped and nothing else is opened.
                    return assetPath(request.url) == null && request.url.toString() != "about:blank"
                }

                // Only assets under tv-games/ are served; everything else is refused.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
                    // Any URL that assetPath rejects, including other hosts, gets an empty 403
                    // instead of a network load.
                    val asset = assetPath(request.url) ?: return unavailable(403, "Forbidden")
                    return try {
                        // The type comes from the text after the last dot, lowercased, so
                        // "tv-games/Logo.PNG" maps to image/png. A path with no dot compares as a
                        // whole and falls through to octet-stream.
                        val mime = when (asset.substringAfterLast('.').lowercase()) {
                            "html" -> "text/html"
                            "js" -> "application/javascript"
                            "json" -> "application/json"
                            "css" -> "text/css"
                            "png" -> "image/png"
                            "jpg", "jpeg" -> "image/jpeg"
                            else -> "application/octet-stream"
                        }
                        // Text types are sent as UTF-8, while images and unknown binaries are sent
                        // with no encoding.
                        val encoding = if (!mime.startsWith("image/") &&
                            mime != "application/octet-stream") "UTF-8" else null
                        // assets.open throws IOException for a missing file, which the catch turns
                        // into a 404.
                        WebResourceResponse(mime, encoding, assets.open(asset))
                    } catch (_: IOException) {
                        unavailable(404, "Not Found")
                    }
                }
            }
        }
        setContentView(browser)
        browser.requestFocus()
        // This start URL passes assetPath, so it is served from tv-games/index.html in assets.
        browser.loadUrl("https://$HOST/tv-games/index.html")
    }

    private fun assetPath(uri: Uri): String? {
        if (uri.scheme != "https" || uri.host != HOST || uri.port != -1) return null
        val path = uri.path?.removePrefix("/") ?: return null
        if (!path.startsWith("tv-games/")) return null
        if (path.split('/').any { it == "." || it == ".." } || path.contains('\\')) return null
        return path
    }

    /**
     * The body is empty; only the status code and reason phrase carry the error.
     */
    private fun unavailable(code: Int, reason: String) =
        WebResourceResponse("text/plain", "UTF-8", code, reason, emptyMap(),
            ByteArrayInputStream(ByteArray(0)))

    private lateinit var browser: WebView
    /**
     * Set while an evaluateJavascript callback is pending, so repeated Back presses are ignored
     * until it answers.
     */
    private var backPending = false

    @Deprecated("Back first closes the active game before leaving the catalog.")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (backPending) return
        backPending = true
        // The callback gets the expression's JSON result: "true" only when tvCatalogBack exists
        // and returns true. Any other result finishes the activity unless it is already finishing
        // or destroyed.
        browser.evaluateJavascript("typeof tvCatalogBack === 'function' && tvCatalogBack()") { result ->
            backPending = false
            if (result != "true" && !isFinishing && !isDestroyed) finish()
        }
    }

    override fun onResume() {
        super.onResume()
        browser.onResume()
    }

    override fun onPause() {
        browser.onPause()
        super.onPause()
    }

    /**
     * The WebView is detached from its parent before destroy is called.
     */
    override fun onDestroy() {
        (browser.parent as? ViewGroup)?.removeView(browser)
        browser.destroy()
        super.onDestroy()
    }

    private companion object {
        const val HOST = "appassets.androidplatform.net"
    }
}
