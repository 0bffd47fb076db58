/*
 * Runs ScreenRenderer against a Robolectric shadow decoder to check its lifecycle. start launches
 * jobs that poll the format supplier and decode samples from the sample supplier. stop must end
 * each of those waits, and a stopped renderer must start again on the same object. Failures must
 * reach the error callback instead of ending the test. The shared counters are how the tests
 * observe progress made on background threads.
 */
package com.cydevia.screenshare

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.cydevia.screenshare.adb.H264Sample
import com.cydevia.screenshare.mirror.ScreenRenderer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

/** J4's decoder: it stops wherever it waits, starts again, and reports its errors. */
@RunWith(RobolectricTestRunner::class)
class ScreenRendererTest {
    /**
     * Total input bytes the shadow decoder has consumed; any value above zero means samples are
     * flowing.
     */
    private val decoded = AtomicInteger()
    /**
     * How often the renderer asked for the format; a null answer keeps it polling.
     */
    private val formatPolls = AtomicInteger()
    private val errors = CopyOnWriteArrayList<Exception>()
    private val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64)

    /**
     * Registers an AVC decoder with 1024-byte buffers that copies input to output, so any sample
     * over 1024 bytes cannot fit an input buffer.
     */
    @Before
    fun addDecoder() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
        decoded.addAndGet(input.remaining())
        output.put(input)
    })

    /**
     * A zero-filled sample whose BufferInfo covers the whole array, with time and flags 0.
     */
    private fun sample(size: Int) = H264Sample(ByteArray(size), MediaCodec.BufferInfo().apply { set(0, size, 0, 0) })

    private fun ScreenRenderer.start(format: MediaFormat?, size: Int = 100) =
        start(CoroutineScope(Dispatchers.IO), Surface(SurfaceTexture(0)), { formatPolls.incrementAndGet(); format }, { Thread.sleep(5); sample(size) }, { _, _ -> }, { errors += it })

    @Test
    fun stopEndsEveryWait() {
        val renderer = ScreenRenderer()
        renderer.start(null)
        // With a null format, the single job is the one waiting for a format.
        val waitingForFormat = renderer.jobs.single()
        waitFor("format polled") { formatPolls.get() > 0 }
        renderer.stop()
        waitFor("format wait ends") { waitingForFormat.isCompleted }

        // the codec is gone while the loop waits for an input buffer
        renderer.running = true
        // decodeAsync runs on a plain thread with no codec started, so it blocks until stop wakes
        // it.
        val loop = thread { renderer.decodeAsync { sample(100) } }
        waitFor("loop waits") { loop.state == Thread.State.WAITING || loop.state == Thread.State.TIMED_WAITING }
        renderer.stop()
        loop.join(2000)
        assertFalse(loop.isAlive)
    }

    @Test
    fun restartsAndReportsErrors() {
        val renderer = ScreenRenderer()
        renderer.start(avc)
        waitFor("decoded") { decoded.get() > 0 }
        renderer.stop()
        // The handler thread must end before the restart, so the second start gets a fresh one.
        waitFor("handler thread ends") { !renderer.handlerThread.isAlive }
        decoded.set(0)
        renderer.start(avc)
        waitFor("decoded again") { decoded.get() > 0 }
        renderer.stop()
        assertTrue(errors.isEmpty())

        // A 2048-byte sample is twice the 1024-byte input buffer and must produce exactly one
        // error.
        renderer.start(avc, size = 2048)
        waitFor("sample larger than the input buffer") { errors.size == 1 }
        renderer.stop()
        // A format with width and height but no MIME type must fail codec setup and report a
        // second error.
        renderer.start(MediaFormat().apply { setInteger(MediaFormat.KEY_WIDTH, 64); setInteger(MediaFormat.KEY_HEIGHT, 64) })
        waitFor("format without a type") { errors.size == 2 }
    }
}
