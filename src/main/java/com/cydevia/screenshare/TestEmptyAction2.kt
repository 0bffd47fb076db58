/*
 * A singleton parameterless callback whose empty invoke makes every call a no-op.
 */
package com.cydevia.screenshare

object TestEmptyAction2 : () -> Unit {
	override fun invoke() {
	}
}
