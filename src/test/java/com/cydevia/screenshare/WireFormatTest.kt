/*
 * Checks the byte layouts the app reads from and writes to the screen server, plus the fitting of
 * video into an area. Device info is a 64-byte name field followed by a big-endian size. Each
 * video packet has an 8-byte header with flag bits and presentation time, then a 4-byte length and
 * the payload. A touch control message is a fixed 28 bytes. Short input must raise IOException
 * rather than yield a partial value, and writing a sample back must give the same bytes.
 */
package com.cydevia.screenshare

import android.graphics.Point
import android.graphics.Rect
import android.media.MediaCodec
import android.util.Size
import com.cydevia.screenshare.adb.ControlMessage
import com.cydevia.screenshare.adb.ControlMessageType
import com.cydevia.screenshare.adb.H264Sample
import com.cydevia.screenshare.adb.Position
import com.cydevia.screenshare.adb.ScreenRecordDeviceInfo
import com.cydevia.screenshare.adb.getRect
import com.cydevia.screenshare.adb.readDeviceInfo
import com.cydevia.screenshare.adb.readH264Sample
import com.cydevia.screenshare.adb.toByteArray
import com.cydevia.screenshare.adb.writeH264Sample
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen server's wire format (shared/PROTOCOL.md) and the video fitting. */
@RunWith(RobolectricTestRunner::class)
class WireFormatTest {
    @Test
    fun deviceInfoIsNameAndBigEndianSize() {
        // copyOf(64) pads the name with zero bytes to the fixed field width; the four bytes after
        // it are read as two big-endian 16-bit values, width then height.
        val meta = "Pixel 7".toByteArray().copyOf(64) + byteArrayOf(0x04, 0x38, 0x09, 0x24)
        assertEquals(ScreenRecordDeviceInfo("Pixel 7", 1080, 2340), readDeviceInfo(ByteArrayInputStream(meta)))
        // Dropping the last byte leaves the height incomplete, which must fail.
        assertThrows(IOException::class.java) { readDeviceInfo(ByteArrayInputStream(meta.copyOf(67))) }
    }

    @Test
    fun videoIsFittedAndCentred() {
        // The first two arguments are the area and the last two the video. Fitting 1920x1080 into
        // 1080x2340 gives a width of 1080 and a height of 1080*1080/1920 = 607.5, so 607. Centred,
        // the top is (2340-607)/2 = 866.5, so 866.
        assertEquals(Rect(0, 866, 1080, 1473), getRect(1080, 2340, 1920, 1080))
        // Here the height is the limit: the width is 1080*1080/1994, about 584.9, so 584, and the
        // left edge is (1920-584)/2 = 668.
        assertEquals(Rect(668, 0, 1252, 1080), getRect(1920, 1080, 1080, 1994))
    }

    @Test
    fun touchMessageBytes() {
        val message = ControlMessage(ControlMessageType.TYPE_INJECT_TOUCH_EVENT, action = 1, pointerId = 2,
            pressure = 0xffff.toShort(), buttons = 4, position = Position(Point(300, 0x10203), Size(1080, 2340)))
        // 28 bytes: type 2 and action 1 as single bytes, the pointer id as a long, x and y as
        // ints, width and height as shorts, then pressure 0xffff (which as a short is -1) and
        // buttons as an int.
        val expected = ByteBuffer.allocate(28).put(2).put(1).putLong(2).putInt(300).putInt(0x10203)
            .putShort(1080).putShort(2340).putShort(-1).putInt(4).array()
        assertArrayEquals(expected, message.toByteArray())
        // A rotate message has no byte form here and must throw.
        assertThrows(IllegalArgumentException::class.java) { ControlMessage(ControlMessageType.TYPE_ROTATE_DEVICE).toByteArray() }
    }

    @Test
    fun packetHeaderFlagsAndSize() {
        // Bit 63 of the header marks a codec config packet; its length 3 is followed by 3 payload
        // bytes.
        val config = ByteBuffer.allocate(15).putLong(1L shl 63).putInt(3).put(byteArrayOf(7, 8, 9)).array()
        // Bit 62 marks a key frame, and the low bits carry the presentation time 1234.
        val frame = ByteBuffer.allocate(14).putLong((1L shl 62) or 1234).putInt(2).put(byteArrayOf(5, 6)).array()
        val input = ByteArrayInputStream(config + frame)
        val first = readH264Sample(input)
        assertEquals(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, first.bufferInfo.flags)
        assertEquals(3, first.bufferInfo.size)
        assertArrayEquals(byteArrayOf(7, 8, 9), first.buffer)
        val second = readH264Sample(input)
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, second.bufferInfo.flags)
        assertEquals(1234L, second.bufferInfo.presentationTimeUs)
        // A packet missing the last of its 2 payload bytes must fail.
        assertThrows(IOException::class.java) { readH264Sample(ByteArrayInputStream(frame.copyOf(13))) }

        val written = ByteArrayOutputStream()
        writeH264Sample(Channels.newChannel(written), H264Sample(second.buffer, second.bufferInfo))
        // Writing back the parsed key frame yields the exact input bytes, so the flag mapping
        // works in both directions.
        assertArrayEquals(frame, written.toByteArray())
    }
}
