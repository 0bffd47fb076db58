package com.cydevia.screenshare

/**
 * A no-op callback that ignores the IP string and the port.
 */
object TestIpAction:(String,Int) -> Unit {
	override fun invoke(ip: String, port: Int) {
	}
}
