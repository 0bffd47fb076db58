/*
 * Adds two text buttons to a top bar row. One opens the connection dialog and the other launches
 * PreferenceActivity. The dialog's visibility is a MutableState owned by the caller, so setting it
 * here recomposes wherever that state is read.
 */
package com.cydevia.screenshare

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cydevia.screenshare.prefs.PreferenceActivity

private const val TAG = "SelectionTopBarActions"

class SelectionTopBarActions(
    private val connectionDialogVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = remember(connectionDialogVisible) {
                {
                    connectionDialogVisible.value = true
                    Log.d(TAG, "Connectiondialog: ${connectionDialogVisible}")
                }
            },
            content = { Text(stringResource(R.string.menu_connect)) }
        )
        // The context is read during composition because the click lambda runs later, outside
        // composition, where composition locals cannot be read.
        val context = LocalContext.current
        IconButton(
            onClick = {
                Log.d(TAG, "Starting settings")
                context.startActivity(Intent(context, PreferenceActivity::class.java))

            },
            content = { Text(stringResource(R.string.menu_settings)) }
        )
    }
}
