package com.cydevia.screenshare

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.cydevia.screenshare.prefs.PreferenceActivity
import kotlin.jvm.functions.Function1

private class SelectionTopBarActions(
    private val connectionDialogVisible: MutableState<Boolean>,
) : Function1<RowScope, Unit> {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        // Remembering the click lambda keyed on the state object keeps the same handler across
        // recompositions until the state instance changes.
        IconButton(
            onClick = remember(connectionDialogVisible) {
                {
                    connectionDialogVisible.value = true
                    // This logs the state object itself, not its value, so the output shows a
                    // state description.
                    Log.d(TAG, "Connectiondialog: ${connectionDialogVisible}")
                }
            },
            content = ComposableSingletonsMainActivityKt.lambda2
        )
        // Read during composition, because LocalContext cannot be read inside the click callback.
        val context = LocalContext.current
        IconButton(
            onClick = {
                Log.d(TAG, "Starting settings")
                context.startActivity(Intent(context, PreferenceActivity::class.java))

            },
            content = ComposableSingletonsMainActivityKt.lambda3
        )
    }
}
