package com.cydevia.screenshare.adb

/**
 * One class carries every control message kind; fields not used by the given type stay null.
 */
data class ControlMessage(
    val type: ControlMessageType,
    val text: String? = null,
    val metaState: Int? = null,
    val action: Int? = null,
    val keycode: Int? = null,
    val buttons: Int? = null,
    val pointerId: Long? = null,
    val pressure: Short? = null,
    val position: Position? = null,
    val hScrol: Int? = null,
    val vScrol: Int? = null,
    val paste: Boolean? = null,
    val repeat: Int? = null
)
