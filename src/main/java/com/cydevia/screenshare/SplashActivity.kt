package com.cydevia.screenshare

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The launcher: shows the EULA until it is agreed to, then opens MainActivity.
 */
class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EulaScreen(
                onSkip = { openMainActivity() },
                onAgreed = { openMainActivity() },
                onDeclined = { finish() }
            )
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
