package com.cydevia.screenshare

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val EULA_FILE = "eula.txt"
private const val KEY_AGREED_TO_EULA = "key_agreed_to_eula"
private const val PREFS_NAME = "eula_prefs"
private const val TAG = "splash"

@Composable
fun EulaScreen(
    onSkip: () -> Unit,
    onAgreed: () -> Unit,
    onDeclined: () -> Unit
) {
    // Saved across configuration changes, so a recreated screen still shows the text already read.
    val eulaText = rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The constant key never changes, so the load runs once per entry into composition, not on
    // recomposition.
    LaunchedEffect(KEY_AGREED_TO_EULA) {
        scope.launch(Dispatchers.IO) {
            val sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Users who already agreed go straight on without loading the text
            if (sharedPreferences.getBoolean(KEY_AGREED_TO_EULA, false)) {
                // This runs on the IO dispatcher, so onSkip is invoked off the main thread.
                onSkip()
            } else {
                BufferedReader(context.assets.open(EULA_FILE).reader()).use { reader ->
                    val text = reader.readText()
                    // Compose state is written on Main; the read itself stays on IO.
                    withContext(Dispatchers.Main) { eulaText.value = text }
                }
            }
        }
    }
    Scaffold { padding ->
        Log.d(TAG, "pad: $padding")
        // Blank text means still loading or not needed; an empty or whitespace-only asset file
        // leaves the spinner showing.
        if (eulaText.value.isNotBlank()) {
            Surface {
                EulaSurfaceContent(eulaText, onAgreed, onDeclined)
            }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
