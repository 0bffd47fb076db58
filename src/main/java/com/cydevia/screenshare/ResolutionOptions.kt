package com.cydevia.screenshare

/**
 * Mirroring resolutions: the label shown in settings -> the screen server's max_size (0 keeps the
 * phone's own size).
 */
val mirroringResolutionOptions = linkedMapOf(
    "Original" to 0,
    "1920" to 1920,
    "1280" to 1280,
    "1024" to 1024,
    "800" to 800
)

/**
 * Projection resolutions: the label shown in settings -> the longest side of the captured screen
 * (0 keeps the full size).
 */
val projectionResolutionOptions = linkedMapOf(
    "Original" to 0,
    "1920" to 1920,
    "1280" to 1280,
    "720" to 720
)
