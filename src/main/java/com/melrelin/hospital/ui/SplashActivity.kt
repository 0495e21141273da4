package com.melrelin.hospital.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.melrelin.hospital.MelrelinHospitalApp
import com.melrelin.hospital.R

/**
 * Splash screen — shows for 2 seconds, then routes to Main or Login
 * based on session state.
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val logo = findViewById<ImageView>(R.id.splash_logo)
        val title = findViewById<TextView>(R.id.splash_title)
        val subtitle = findViewById<TextView>(R.id.splash_subtitle)

        val pulse = AnimationUtils.loadAnimation(this, R.anim.pulse)
        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)

        logo.startAnimation(pulse)
        title.startAnimation(fadeIn)
        // Title and subtitle share one animation instance, so they fade in together.
        subtitle.startAnimation(fadeIn)

        // After 2000 ms the session is checked at that moment, not at creation. finish() removes
        // the splash so Back does not return to it.
        handler.postDelayed({
            val next = if (MelrelinHospitalApp.instance.sessionManager.isLoggedIn()) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, LoginActivity::class.java)
            }
            startActivity(next)
            finish()
        }, 2000)
    }

    // Back or a recreation destroys the splash before the delay ends; the pending route goes with
    // it, so only the splash that stays opens the next screen.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
