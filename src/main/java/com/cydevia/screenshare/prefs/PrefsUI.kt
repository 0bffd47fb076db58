/*
 * Builds a preferences screen with two resolution pickers, one for mirroring and one for
 * projection, each tied to a string key in the preferences returned by PreferenceProvider. Each
 * picker keeps its selection in remembered state that starts at a resource default, then reads the
 * stored value on an IO coroutine and replaces the state with it. A choice made in the shared
 * dropdown comes back through onChanged, which updates that state and writes the key with apply.
 * The dropdown never holds the selection itself; it keeps only its own open or closed flag.
 */
package com.cydevia.screenshare.prefs

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cydevia.screenshare.R
import com.cydevia.screenshare.mirroringResolutionOptions
import com.cydevia.screenshare.projectionResolutionOptions
import com.cydevia.screenshare.utils.PreferenceProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shared log tag for every Log call in this package's preference screen.
 */
internal const val TAG = "prefs_screen"


@Composable
fun PrefsScreen() {

    // The scaffold's inner padding goes on the column so both pickers stay clear of any scaffold
    // bars.
    Scaffold { padding ->
        Column(Modifier.padding(padding)) {
            MirroringResolution()
            ProjectionResolution()
        }
    }

}

@Composable
fun MirroringResolution() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefKey = stringResource(R.string.key_mirroring_resolution)
    val defaultRes = stringResource(R.string.default_mirroring_resolution)
    // The field shows defaultRes until the IO load below finishes, so the user may briefly see the
    // default before the stored value appears.
    val resolutionState = remember { mutableStateOf(defaultRes) }
    // load the stored value once for the preference key
    LaunchedEffect(prefKey) {
        scope.launch(Dispatchers.IO) { //to avoid blocking the main thread
            // getString falls back to defaultRes when the key has never been written, so a first
            // run reads back the default resource string.
            val pref = PreferenceProvider.getDefaultSharedPreferences(context).getString(prefKey, defaultRes)
            resolutionState.value = pref
            Log.d(TAG, "Prefs initial resolution for $prefKey: $pref")
        }
    }
    ResolutionDropDown(
        selectedOption = resolutionState.value,
        onChanged = { resolution ->
            scope.launch(Dispatchers.IO) { //to avoid blocking the main thread
                // Here the state is set inside the IO coroutine, so the new selection shows only
                // after that coroutine runs.
                resolutionState.value = resolution
                // apply queues the write without waiting for it, and nothing checks the outcome.
                PreferenceProvider.getDefaultSharedPreferences(context).edit().putString(prefKey, resolution).apply()
                Log.d(TAG, "Prefs changed resolution for $prefKey to $resolution")
            }
        },
        availableOption = mirroringResolutionOptions.keys.toList(),
        summary = stringResource(id = R.string.mirroring_resolution_summary)
    )
}

@Composable
fun ProjectionResolution() {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefKey = stringResource(R.string.key_projection_resolution)
    val defaultRes = stringResource(R.string.default_projection_resolution)
    val resolutionState = remember { mutableStateOf(defaultRes) }
    // load the stored value once for the preference key
    LaunchedEffect(prefKey) {
        scope.launch(Dispatchers.IO) { //to avoid blocking the main thread
            val pref = PreferenceProvider.getDefaultSharedPreferences(context).getString(prefKey, defaultRes)
            resolutionState.value = pref
            Log.d(TAG, "Prefs initial resolution for $prefKey: $pref")
        }
    }
    ResolutionDropDown(
        selectedOption = resolutionState.value,
        onChanged = { resolution ->
            resolutionState.value = resolution
            scope.launch(Dispatchers.IO) { //to avoid blocking the main thread
                PreferenceProvider.getDefaultSharedPreferences(context).edit().putString(prefKey, resolution).apply()
                Log.d(TAG, "Prefs changed resolution for $prefKey to $resolution")
            }
        },
        availableOption = projectionResolutionOptions.keys.toList(),
        summary = stringResource(id = R.string.projection_resolution_summary)
    )
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ResolutionDropDown(
    selectedOption: String,
    onChanged: (String) -> Unit,
    availableOption: List<String>,
    summary: String,
) {
    // rememberSaveable keeps the menu open or closed across configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = summary)
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded },
            modifier = Modifier.padding(8.dp)
        ) {
            OutlinedTextField(
                value = selectedOption,
                onValueChange = { },
                readOnly = true,
                label = { Text(text = "Resolution") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                colors = ExposedDropdownMenuDefaults.textFieldColors()
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Clicking an item closes the menu first and then hands that option's string to
                // onChanged.
                availableOption.forEach { option ->
                    DropdownMenuItem(
                        onClick = {
                            expanded = false
                            onChanged(option)
                        }
                    ) {
                        Text(text = option)
                    }
                }
            }
        }
    }
}
