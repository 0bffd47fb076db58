/*
 * Decodes an H.264 stream onto a Surface using MediaCodec in asynchronous mode. start() launches a
 * coroutine on the IO dispatcher that polls getFormat until a format arrives. It then creates and
 * configures a decoder for the format's MIME type and runs decodeAsync on that same coroutine. The
 * codec callback runs on a dedicated HandlerThread and passes free input-buffer indices through
 * availableInputBuffers to decodeAsync, while output buffers go straight to the Surface. The
 * volatile running flag is shared by both threads and stop(); clearing it ends every loop, and the
 * finally block stops the codec, releases it and quits the handler thread.
 */
package com.cydevia.screenshare.mirror

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.cydevia.screenshare.adb.H264Sample
import java.util.concurrent.LinkedTransferQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ScreenRenderer {

    val TAG = "ScreenRenderer";

    var handlerThread = HandlerThread("screenRender")

    var decoder : MediaCodec? = null

    /**
     * Hands indices from onInputBufferAvailable on the handler thread to decodeAsync on the IO
     * thread. The queue is unbounded, so the callback's put never waits.
     */
    val availableInputBuffers = LinkedTransferQueue<Int>()

    /**
     * Volatile, so writes from stop() and from the codec's onError thread are seen by the loops
     * running on the IO coroutine.
     */
    @Volatile var running = false

    var onVideoSizeChanged : ((width:Int, height:Int) -> Unit)? = null;

    var onError : ((e : Exception) -> Unit)? = null;

    /**
     * Holds the launched coroutines so stop() can cancel them; stop() empties the list afterwards.
     */
    val jobs : ArrayList<Job> = arrayListOf();

    fun start(scope: CoroutineScope, surface: Surface, getFormat : () -> MediaFormat?, getNextSample : () -> H264Sample?, onVideoSizeChanged : (width:Int, height:Int) -> Unit, onError : (e : Exception) -> Unit) {

        this.onVideoSizeChanged = onVideoSizeChanged;
        this.onError = onError;
        // Set before the job starts, so a stop() while it still waits for the format ends it.
        running = true
        // Indices of an earlier codec are not valid for the next one.
        availableInputBuffers.clear()

        jobs.add(
            scope.launch(Dispatchers.IO) {
                var format : MediaFormat? = null;
                // getFormat is called again with no pause between calls, until it returns a format
                // or running is cleared.
                while(format == null) {
                    if (!running) return@launch
                    format = getFormat();
                }

                // Set the initial video size here, also will be reported when mediacodec changes output format
                onVideoSizeChanged.invoke(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                Log.d(TAG, "Received initial format: "+format)


                try {
                    // A format without a MIME string throws here, and the outer catch reports it
                    // through onError.
                    val mime = format.getString(MediaFormat.KEY_MIME)!!
                    val codec = MediaCodec.createDecoderByType(mime)

                    // A thread starts only once, so each start() gets its own.
                    handlerThread = HandlerThread("screenRender")
                    handlerThread.start();
                    // MediaCodec needs the callback set before configure() for asynchronous mode,
                    // and the Handler makes every callback run on the handler thread's looper.
                    codec.setCallback(callback, Handler(handlerThread.looper));

                    codec.configure(format, surface, null, 0);
                    codec.start();
                    Log.d(TAG, "Started decoder");
                    // Stored for decodeAsync, the callback and stop(); until this point stop()
                    // finds no codec to stop.
                    decoder = codec

                    try {
                        decodeAsync(getNextSample);
                    } catch (e: Exception) {
                        Log.e(TAG, "decodeAsync() error: $e")
                        e.printStackTrace()
                        onError.invoke(e);
                    }

                } catch(e : Exception) {
                    Log.d(TAG, "Could not start the decoder: $e")
                    e.printStackTrace()
                    onError.invoke(e);
                } finally {
                    try {
                        // decoder is never set back to null, so this can act on a codec that
                        // stop() already released; any exception is only printed, so the handler
                        // thread still quits.
                        decoder?.stop()
                        decoder?.release()
                    }catch(e: Exception) {
                        e.printStackTrace()
                    }
                    handlerThread.quitSafely()
                }
            }
        )

        Log.d(TAG, "Renderer status started()")

    }

    /**
     * Clears running first so the loops exit, then stops the codec from the caller's thread.
     * Cancelling the jobs does not interrupt the loops, because they poll rather than suspend;
     * they end by checking running.
     */
    fun stop() {
        try {
            running = false;
            decoder?.stop();
            decoder?.release();
        } catch(e : Exception) {
            Log.e(TAG, "Could not properly stop: $e")
            e.printStackTrace()
        }

        jobs.forEach {
            if (it.isActive) {
                try {
                    it.cancel()
                } catch(e: Exception) {
                    Log.e(TAG, "Renderer status: could not cancel job")
                    e.printStackTrace()
                }
            }
        }

        jobs.clear();
    }

    internal fun decodeAsync(getNextSample: () -> H264Sample?) {

        // Ends when stop() or a codec error clears running; a null sample just loops and polls
        // again without taking an input buffer.
        while(running) {
            val next = getNextSample();

            if(next != null) {

                // Waits until the codec reports a free input buffer, or running is cleared
                var inputBufferId : Int? = null
                while(running && inputBufferId == null) {
                    inputBufferId = availableInputBuffers.poll(100, TimeUnit.MILLISECONDS)
                }
                // running was cleared while waiting, so this sample is dropped and the loop ends.
                if(inputBufferId == null) break

                if(next.bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    Log.d(TAG, "!!!! Received end of stream!!!")
                }

                if(next.bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    Log.d(TAG, "BUFFER_FLAG_CODEC_CONFIG")
                }

                // We received a buffer to render, feed it into mediadecoder
                val inputBuffer = decoder!!.getInputBuffer(inputBufferId)!!
                // Copies the sample's remaining bytes from the buffer's current position.
                // queueInputBuffer then uses offset 0 and bufferInfo.size, so that size must equal
                // the number of bytes put.
                inputBuffer.put(next.buffer)

                decoder!!.queueInputBuffer(
                    inputBufferId,
                    0,
                    next.bufferInfo.size,
                    next.bufferInfo.presentationTimeUs,
                    next.bufferInfo.flags)
            }
        }
    }

    val callback = object: MediaCodec.Callback() {

        // Runs on the handler thread; the index stays queued until decodeAsync takes it.
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            availableInputBuffers.put(index)
        }

        override fun onOutputBufferAvailable(codec: MediaCodec, outputBufferId: Int, info: MediaCodec.BufferInfo) {
            // Only render buffers that carry data
            val render = info.size > 0;

            // Passing true shows the frame on the configured Surface; either way, the index is
            // returned to the codec.
            decoder?.releaseOutputBuffer(outputBufferId, render)

            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                Log.d(TAG, "end of stream!!!")
            }

        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            Log.e(TAG, "Decoding error: $e message=${e.message} ${e.diagnosticInfo} isRecoverable=${e.isRecoverable}")
            e.printStackTrace()
            // The decode loop ends, and the caller is told.
            running = false
            this@ScreenRenderer.onError?.invoke(e)
        }

        // The width and height read here replace the size first reported from the input format in
        // start().
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            Log.d(TAG, "MediaCodec output - output format changed: $format")

            // Based on output format, update video size
            onVideoSizeChanged?.invoke(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));

        }
    }



}
