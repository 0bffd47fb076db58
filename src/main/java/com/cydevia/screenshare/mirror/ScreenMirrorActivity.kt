package com.cydevia.screenshare.mirror

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.cydevia.screenshare.R
import com.cydevia.screenshare.adb.AdbClient
import com.cydevia.screenshare.adb.AdbServerService.Companion.getClientToken
import com.cydevia.screenshare.adb.AndroidDevice
import com.cydevia.screenshare.adb.ControlMessage
import com.cydevia.screenshare.adb.ControlMessageType
import com.cydevia.screenshare.adb.H264Sample
import com.cydevia.screenshare.adb.Position
import com.cydevia.screenshare.adb.adbForward
import com.cydevia.screenshare.adb.connectToServer
import com.cydevia.screenshare.adb.disableAdbTunnel
import com.cydevia.screenshare.adb.getRect
import com.cydevia.screenshare.adb.launchTargetServer
import com.cydevia.screenshare.adb.readDeviceInfo
import com.cydevia.screenshare.adb.readH264Sample
import com.cydevia.screenshare.adb.toByteArray
import com.cydevia.screenshare.adb.writeFully
import com.cydevia.screenshare.mirroringResolutionOptions
import com.cydevia.screenshare.utils.PreferenceProvider
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the screen of the phone passed under "key.android.device" and sends touches back to it.
 */
class ScreenMirrorActivity : ComponentActivity() {

    private val TAG = "ScreenMirrorActivity"

    private lateinit var textureView: TextureView
    private val renderer = ScreenRenderer()
    private val samples = LinkedBlockingQueue<H264Sample>()
    private val controlMessages = Channel<ControlMessage>(Channel.UNLIMITED)

    private var device: AndroidDevice? = null
    @Volatile private var adbClient: AdbClient? = null
    @Volatile private var port = -1
    @Volatile private var videoSocket: Socket? = null
    @Volatile private var controlSocket: Socket? = null
    @Volatile private var format: MediaFormat? = null
    @Volatile private var videoSize = Size(0, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_mirror)
        device = intent.getParcelableExtra<AndroidDevice>("key.android.device")
        textureView = findViewById<TextureView>(R.id.textureView)!!
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                startMirroring(Surface(surface))
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        textureView.setOnTouchListener { _, event ->
            sendTouch(event)
            true
        }
    }

    private fun startMirroring(surface: Surface) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = AdbClient(getClientToken(this@ScreenMirrorActivity))
                adbClient = client
                port = adbForward(client, device)
                if (port == -1) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@ScreenMirrorActivity, "No free port to reach the phone", Toast.LENGTH_LONG).show()
                        finish()
                    }
                    return@launch
                }
                val prefs = PreferenceProvider.getDefaultSharedPreferences(this@ScreenMirrorActivity)
                val resolution = prefs.getString(getString(R.string.key_mirroring_resolution), getString(R.string.default_mirroring_resolution))
                val maxSize = mirroringResolutionOptions[resolution] ?: 0
                // returns only when the server ends
                launch {
                    val result = launchTargetServer(this@ScreenMirrorActivity, client, device, projectScreen = "false", maxSize = maxSize.toString())
                    Log.d(TAG, "screen server ended: $result")
                }

                val video = connectToServer(port)
                videoSocket = video
                controlSocket = Socket("127.0.0.1", port)
                val input = video.getInputStream()
                val info = readDeviceInfo(input)
                Log.d(TAG, "mirroring ${info.name} ${info.width}x${info.height}")
                videoSize = Size(info.width, info.height)
                withContext(Dispatchers.Main) { fitVideo(info.width, info.height) }

                renderer.start(this, surface, { format }, { samples.poll(100, TimeUnit.MILLISECONDS) },
                    { width, height ->
                        videoSize = Size(width, height)
                        runOnUiThread { fitVideo(width, height) }
                    },
                    { e -> Log.e(TAG, "renderer error: $e") })
                launch { writeControlMessages() }

                while (true) {
                    val sample = readH264Sample(input)
                    if (format == null && sample.bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, info.width, info.height).apply {
                            setByteBuffer("csd-0", ByteBuffer.wrap(sample.buffer))
                        }
                    }
                    samples.put(sample)
                }
            } catch (e: Exception) {
                Log.d(TAG, "mirroring ended: $e")
            }
        }
    }

    private suspend fun writeControlMessages() {
        val channel = Channels.newChannel(controlSocket!!.getOutputStream())
        for (message in controlMessages) {
            writeFully(channel, ByteBuffer.wrap(message.toByteArray()))
        }
    }

    /**
     * Fits the TextureView into its parent with the video's aspect ratio, centred.
     */
    private fun fitVideo(videoWidth: Int, videoHeight: Int) {
        val parent = textureView.parent as FrameLayout
        if (parent.width == 0 || parent.height == 0) return
        val rect = getRect(parent.width, parent.height, videoWidth, videoHeight)
        textureView.layoutParams = FrameLayout.LayoutParams(rect.width(), rect.height()).apply {
            leftMargin = rect.left
            topMargin = rect.top
        }
    }

    private fun sendTouch(event: MotionEvent) {
        val size = videoSize
        if (size.width == 0 || textureView.width == 0 || textureView.height == 0) return
        val index = event.actionIndex
        val x = (event.getX(index) * size.width / textureView.width).toInt()
        val y = (event.getY(index) * size.height / textureView.height).toInt()
        val pressure = (event.getPressure(index).coerceIn(0f, 1f) * 0xffff).toInt().toShort()
        controlMessages.trySend(
            ControlMessage(
                ControlMessageType.TYPE_INJECT_TOUCH_EVENT,
                action = event.actionMasked,
                pointerId = event.getPointerId(index).toLong(),
                pressure = pressure,
                buttons = event.buttonState,
                position = Position(Point(x, y), size)
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        renderer.stop()
        controlMessages.close()
        videoSocket?.close()
        controlSocket?.close()
        val client = adbClient ?: return
        val tunnelPort = port
        thread {
            if (tunnelPort != -1) disableAdbTunnel(client, device, tunnelPort)
            client.close()
        }
    }
}
