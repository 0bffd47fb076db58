package com.cydevia.screenshare.adb

import android.media.MediaCodec
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

/**
 * Keeps an encoded buffer together with the codec metadata describing it.
 */
data class H264Sample(
    val buffer: ByteArray,
    val bufferInfo: MediaCodec.BufferInfo
)

private const val FLAG_CONFIG = 1L shl 63
private const val FLAG_KEY_FRAME = 1L shl 62

/**
 * Reads one packet of the screen server's stream: an 8-byte presentation time whose bit 63 marks a
 * codec-config packet and bit 62 a key frame, a 4-byte size, then the packet.
 */
fun readH264Sample(stream: InputStream): H264Sample {
    val header = ByteBuffer.wrap(readExactly(stream, 12))
    val pts = header.long
    val size = header.int
    var flags = 0
    if (pts and FLAG_CONFIG != 0L) flags = flags or MediaCodec.BUFFER_FLAG_CODEC_CONFIG
    if (pts and FLAG_KEY_FRAME != 0L) flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
    val info = MediaCodec.BufferInfo()
    info.set(0, size, pts and (FLAG_CONFIG or FLAG_KEY_FRAME).inv(), flags)
    return H264Sample(readExactly(stream, size), info)
}

/**
 * Writes one packet in the form that readH264Sample reads.
 */
fun writeH264Sample(channel: WritableByteChannel, sample: H264Sample) {
    var pts = sample.bufferInfo.presentationTimeUs
    if (sample.bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) pts = pts or FLAG_CONFIG
    if (sample.bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) pts = pts or FLAG_KEY_FRAME
    val packet = ByteBuffer.allocate(12 + sample.buffer.size)
    packet.putLong(pts).putInt(sample.buffer.size).put(sample.buffer).flip()
    writeFully(channel, packet)
}
