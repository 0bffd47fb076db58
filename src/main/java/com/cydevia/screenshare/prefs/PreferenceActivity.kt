/*
 * Shows the PrefsScreen composable as this activity's whole content, set once each time the
 * activity is created.
 */
package com.cydevia.screenshare.prefs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class PreferenceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PrefsScreen()
        }
    }
}
