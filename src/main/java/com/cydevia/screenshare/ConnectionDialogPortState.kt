/*
 * Each call creates a fresh mutable state that starts at "5555", the same value the connect action
 * falls back to.
 */
package com.cydevia.screenshare

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ConnectionDialogPortState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("5555")
}
