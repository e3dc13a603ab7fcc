/*
 * Shows the idle screen as either a looping, muted video or a dim clock, chosen from
 * IdleScreen.selected. onCreate hides the system bars and builds one of the two layouts. If the
 * video fails, it switches to the clock and starts the updates itself. The update runnable
 * refreshes the clock at each minute boundary; onResume starts it and onPause removes it. A key or
 * touch release, or any pause, finishes the activity.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView

import java.util.Date

internal class IdleClockActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var clock: TextView
    private var videoView: VideoView? = null
    /**
     * Each run formats the time through LabTime, moves the text and reposts itself for the next
     * full minute.
     */
    private val update = object : Runnable { override fun run() {
        val now = System.currentTimeMillis()
        clock.text = LabTime.format(this@IdleClockActivity, Date(now), "HH:mm")
        // Moves the clock by a small offset that changes every minute.
        val shift = resources.displayMetrics.density * 12f
        // With m = minute % 5, the offsets in shift units are m=0 (-2,0), m=1 (-1,-1), m=2 (0,-2),
        // m=3 (1,2), m=4 (2,1). Five positions repeat every five minutes.
        clock.translationX = ((now / 60_000L % 5).toInt() - 2) * shift
        clock.translationY = (2 - ((now / 60_000L % 5).toInt() + 2) % 5) * shift
        // For example, now % 60000 = 15000 gives a 45000 ms delay, so the next run lands on the
        // minute.
        handler.postDelayed(this, 60_000L - now % 60_000L)
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        val screen = IdleScreen.selected(this)
        // A video id of 0 marks the plain clock entry; any other value is a raw resource.
        if (screen.video != 0) showVideo(screen.video) else showClock()
    }

    private fun showVideo(resId: Int) {
        val video = VideoView(this).also { videoView = it }
        setContentView(FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)) })
        video.setOnPreparedListener { player -> player.isLooping = true; player.setVolume(0f, 0f) }
        // The clock was not set up when onResume ran, so it must be started here. Clearing
        // videoView stops onPause from stopping playback twice, and returning true marks the error
        // as handled.
        video.setOnErrorListener { _, _, _ -> Log.w("DragonIdle", "Idle video playback failed: $resId"); video.stopPlayback(); videoView = null; showClock(); update.run(); true }
        video.setVideoURI(Uri.parse("android.resource://$packageName/$resId")); video.start()
    }

    private fun showClock() {
        val params = window.attributes
        // This dims only this window; the brightness is not kept after the activity finishes.
        params.screenBrightness = 0.08f
        window.attributes = params
        clock = TextView(this).apply { textSize = 88f; setTextColor(Color.rgb(116, 128, 143)) }
        setContentView(FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(clock, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)) })
    }
    /**
     * In video mode the lateinit clock is never assigned, and reading it would throw.
     */
    override fun onResume() { super.onResume(); if (::clock.isInitialized) update.run() }
    /**
     * Finishing on pause means the screen never stays in the back stack; each idle period starts a
     * new one.
     */
    override fun onPause() { handler.removeCallbacks(update); videoView?.stopPlayback(); videoView = null; super.onPause(); finish() }
    /**
     * Returning true consumes every key, and the screen closes on the release rather than the
     * press.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean { if (event.action == KeyEvent.ACTION_UP) finish(); return true }
    override fun dispatchTouchEvent(event: MotionEvent): Boolean { if (event.actionMasked == MotionEvent.ACTION_UP) finish(); return true }
}
