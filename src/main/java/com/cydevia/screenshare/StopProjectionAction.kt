/*
 * Wraps a stop-projection callback as a function object that forwards each call.
 */
package com.cydevia.screenshare


class StopProjectionAction(
    private val onStopProjection: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onStopProjection()
    }
}
