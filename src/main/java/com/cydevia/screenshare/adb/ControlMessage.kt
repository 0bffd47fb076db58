/*
 * Holds one control event as a data class and turns it into big-endian bytes; every field but the
 * type is optional, and only the touch type is written. Serializing any other type throws
 * IllegalArgumentException.
 */
package com.cydevia.screenshare.adb

import java.nio.ByteBuffer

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
    val hScroll: Int? = null,
    val vScroll: Int? = null,
    val paste: Boolean? = null,
    val repeat: Int? = null
)

/**
 * The message's bytes as the screen server reads them (big-endian). Only the types that the app
 * sends are written.
 */
fun ControlMessage.toByteArray(): ByteArray {
    /**
     * 28 bytes is exactly the touch layout: 1 type + 1 action + 8 pointer id + 4 + 4 coordinates +
     * 2 + 2 size + 2 pressure + 4 buttons.
     */
    val buffer = ByteBuffer.allocate(28)
    buffer.put(type.type.toByte())
    when (type) {
        ControlMessageType.TYPE_INJECT_TOUCH_EVENT -> {
            // Each !! throws NullPointerException if a touch message lacks that field.
            buffer.put(action!!.toByte())
            buffer.putLong(pointerId!!)
            buffer.putInt(position!!.point.x)
            buffer.putInt(position.point.y)
            // toShort keeps only the low 16 bits, so a width or height above 32767 wraps negative.
            buffer.putShort(position.size.width.toShort())
            buffer.putShort(position.size.height.toShort())
            buffer.putShort(pressure!!)
            buffer.putInt(buttons!!)
        }
        else -> throw IllegalArgumentException("$type is not sent by the app")
    }
    /**
     * Trims the array to the bytes written, so a shorter layout would send no trailing zero
     * padding.
     */
    return buffer.array().copyOf(buffer.position())
}
