package com.cydevia.screenshare

import kotlin.jvm.functions.Function0

/**
 * Adapts the stop callback to a no-argument function and forwards each call unchanged.
 */
private class StopProjectionAction(
    private val onStopProjection: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onStopProjection()
    }
}
