package com.cydevia.screenshare.adb

import android.media.MediaCodec

/**
 * Keeps an encoded buffer together with the codec metadata describing it.
 */
data class H264Sample(
    val buffer: ByteArray,
    val bufferInfo: MediaCodec.BufferInfo
)
