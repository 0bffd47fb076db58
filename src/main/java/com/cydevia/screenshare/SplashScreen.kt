/*
 * Shows a license agreement before the rest of the app unless acceptance was already stored in
 * private shared preferences. EulaScreen checks the stored flag off the main thread, then either
 * calls onSkip or loads the agreement from the app's assets into state; a spinner shows while that
 * state is blank. EulaSurfaceContent displays the loaded text and stores the flag when Agree is
 * pressed, so later visits to EulaScreen skip. Both use the same preference file and key
 * constants.
 */
package com.cydevia.screenshare

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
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
    // rememberSaveable keeps loaded text across configuration changes; blank means not loaded yet,
    // which selects the spinner below.
    val eulaText = rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The key is a constant, so the effect runs once per entry into composition; the remembered
    // scope cancels the work when EulaScreen leaves composition.
    LaunchedEffect(KEY_AGREED_TO_EULA) {
        scope.launch(Dispatchers.IO) {
            val sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Users who already agreed go straight on without loading the text
            if (sharedPreferences.getBoolean(KEY_AGREED_TO_EULA, false)) {
                // The check runs on IO; onSkip navigates, so it is invoked on Main.
                withContext(Dispatchers.Main) { onSkip() }
            } else {
                // use closes the reader and the asset stream even if reading throws. An empty
                // asset leaves the text blank, so the spinner stays.
                BufferedReader(context.assets.open(EULA_FILE).reader()).use { reader ->
                    val text = reader.readText()
                    // The state is written on Main after the text is read on IO.
                    withContext(Dispatchers.Main) { eulaText.value = text }
                }
            }
        }
    }
    Scaffold { padding ->
        Log.d(TAG, "pad: $padding")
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

/**
 * The EULA's title, its text (scrollable) and the Agree / Disagree buttons. Agree is remembered
 * before onAgreed is called.
 */
@Composable
fun EulaSurfaceContent(
    eulaText: MutableState<String>,
    onAgreed: () -> Unit,
    onDeclined: () -> Unit
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(stringResource(R.string.eula_title), style = MaterialTheme.typography.h6)
        // weight(1f) gives the text all height left after the title and buttons, so long text
        // scrolls inside it and the buttons stay visible.
        Text(
            eulaText.value,
            Modifier.weight(1f).padding(vertical = 8.dp).verticalScroll(rememberScrollState())
        )
        // spacedBy with Alignment.End puts both buttons at the right edge with 8dp between them.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            // Declining stores nothing, so the agreement is shown again next time.
            TextButton(onClick = onDeclined) {
                Text(stringResource(R.string.but_disagree))
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a later check in the same process reads true.
            Button(onClick = {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_AGREED_TO_EULA, true).apply()
                onAgreed()
            }) {
                Text(stringResource(R.string.but_agree))
            }
        }
    }
}
