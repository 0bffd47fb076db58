/*
 * Writes every new IP text into the shared dialog state as typed, with no filtering.
 */
package com.cydevia.screenshare

import androidx.compose.runtime.MutableState

class ConnectionDialogIpChange(private val ipState: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(ip: String) {
        setConnectionDialogIp(ipState, ip)
    }

}
