package com.cydevia.screenshare

import androidx.compose.runtime.MutableState

class ConnectionDialogPortChange(private val portState: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(port: String) {
        // Blank input is stored so the field can be cleared; non-numeric input is dropped, leaving
        // the old value.
        if (port.isBlank())
            setConnectionDialogPort(portState, port)
        else port.toIntOrNull()?.let {
            //TODO: add port validation (valid port numbers), with errors reported to user
            setConnectionDialogPort(portState, port)
        }
    }

}
