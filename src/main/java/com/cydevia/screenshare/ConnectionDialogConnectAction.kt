/*
 * When invoked, reads the dialog's IP and port states and passes them to onConnect. If the port
 * text does not parse as an Int, for example "" or "abc", port 5555 is used instead.
 */
package com.cydevia.screenshare

import androidx.compose.runtime.MutableState

class ConnectionDialogConnectAction(
    private val portState: MutableState<String>,
    private val ipState: MutableState<String>,
    private val onConnect: (String, Int) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onConnect(
            //TODO: add validation, with errors reported to user
            connectionDialogIp(ipState),
            connectionDialogPort(portState).toIntOrNull() ?: 5555
        )
    }

}
