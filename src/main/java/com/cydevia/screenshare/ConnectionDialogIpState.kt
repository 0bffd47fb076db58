/*
 * Each call creates a fresh mutable state that starts at the dialog's default IP text.
 */
package com.cydevia.screenshare

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ConnectionDialogIpState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("192.168.0.29")
}
