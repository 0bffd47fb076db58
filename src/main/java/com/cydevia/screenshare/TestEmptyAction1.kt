/*
 * A singleton parameterless callback usable wherever a () -> Unit is expected.
 */
package com.cydevia.screenshare

object TestEmptyAction1 : () -> Unit {
	override fun invoke() {
	}
}
