// Stand-in for the screen server that the app pushes to a phone (assets/cydevia_screen_server.apk),
// run by FakeAdb when the app starts it with app_process. It speaks the wire protocol of
// shared/PROTOCOL.md on the phone's abstract socket "cydevia": the dummy byte, the device meta, then
// small generated H.264-shaped packets out (mirroring) or the app's packets in (projection); each
// control message and each packet it reads is printed as an output line.
package com.cydevia.screenshare.stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import kotlin.math.max

class ScreenServerStandIn(
    private val phone: FakeAdb.Phone,
    private val options: Map<String, String>,
    private val print: (String) -> Unit
) {
    companion object {
        const val CLASS_NAME = "com.genymobile.scrcpy.Server"
        const val SOCKET_NAME = "cydevia"
        private const val FLAG_CONFIG = 1L shl 63
        private const val FLAG_KEY_FRAME = 1L shl 62
        private const val FRAME_INTERVAL_MS = 50L
    }

    /** The video size: the phone's screen, reduced so that its longer side is at most max_size. */
    fun videoSize(): Pair<Int, Int> {
        val maxSize = options["max_size"]?.toIntOrNull() ?: 0
        val longer = max(phone.screenWidth, phone.screenHeight)
        if (maxSize <= 0 || longer <= maxSize) return phone.screenWidth to phone.screenHeight
        return (phone.screenWidth * maxSize / longer and 1.inv()) to (phone.screenHeight * maxSize / longer and 1.inv())
    }

    fun run(): Int {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        FakeAdb.track(server)
        phone.abstractSockets[SOCKET_NAME] = server
        print("server started: ${options.entries.joinToString(" ") { "${it.key}=${it.value}" }}")
        var video: Socket? = null
        var control: Socket? = null
        try {
            server.soTimeout = 20000
            video = server.accept().also(FakeAdb::track)
            val out = DataOutputStream(video.getOutputStream())
            out.write(0)
            if (options["control"] == "true") control = server.accept().also(FakeAdb::track)
            val (width, height) = videoSize()
            val name = phone.model.toByteArray(Charsets.UTF_8).copyOf(64)
            out.write(name)
            out.writeShort(width)
            out.writeShort(height)
            out.flush()
            print("device meta: ${phone.model} ${width}x$height")
            if (options["project_screen"] == "true") {
                readPackets(DataInputStream(video.getInputStream()))
            } else {
                control?.let { startControlReader(it) }
                sendVideo(out, width, height)
            }
        } catch (e: SocketTimeoutException) {
            print("server: no connection")
            return 1
        } catch (e: IOException) {
            print("server: connection closed")
        } finally {
            phone.abstractSockets.remove(SOCKET_NAME, server)
            server.close()
            video?.close()
            control?.close()
        }
        return 0
    }

    /** A config packet, then a frame every 50 ms, until the app goes away. */
    private fun sendVideo(out: DataOutputStream, width: Int, height: Int) {
        val config = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f) + sizeBytes(width, height) +
            byteArrayOf(0, 0, 0, 1, 0x68, 0xce.toByte(), 0x38, 0x80.toByte())
        writePacket(out, FLAG_CONFIG, config)
        var frame = 0L
        while (true) {
            val keyFrame = frame % 30 == 0L
            val payload = ByteArray(64 + (frame % 64).toInt()) { (it + frame).toByte() }
            val nal = byteArrayOf(0, 0, 0, 1, if (keyFrame) 0x65 else 0x41)
            writePacket(out, (frame * 1000 * FRAME_INTERVAL_MS) or (if (keyFrame) FLAG_KEY_FRAME else 0L), nal + payload)
            frame++
            Thread.sleep(FRAME_INTERVAL_MS)
        }
    }

    private fun sizeBytes(width: Int, height: Int) =
        byteArrayOf((width shr 8).toByte(), width.toByte(), (height shr 8).toByte(), height.toByte())

    private fun writePacket(out: DataOutputStream, pts: Long, data: ByteArray) {
        out.writeLong(pts)
        out.writeInt(data.size)
        out.write(data)
        out.flush()
    }

    /** Projection: the app's packets, each printed as a line, until it closes the connection. */
    private fun readPackets(input: DataInputStream) {
        while (true) {
            val pts = input.readLong()
            val size = input.readInt()
            input.readFully(ByteArray(size))
            print("packet size=$size config=${pts and FLAG_CONFIG != 0L} key=${pts and FLAG_KEY_FRAME != 0L} " +
                "pts=${pts and (FLAG_CONFIG or FLAG_KEY_FRAME).inv()}")
        }
    }

    private fun startControlReader(control: Socket) {
        thread(isDaemon = true, name = "screen server control") {
            try {
                val input = DataInputStream(control.getInputStream())
                while (true) {
                    val type = input.readUnsignedByte()
                    if (type != 2) {
                        print("control: type=$type not read by this stand-in")
                        break
                    }
                    val action = input.readUnsignedByte()
                    val pointerId = input.readLong()
                    val x = input.readInt()
                    val y = input.readInt()
                    val width = input.readUnsignedShort()
                    val height = input.readUnsignedShort()
                    val pressure = input.readUnsignedShort()
                    val buttons = input.readInt()
                    print("control: touch action=$action pointer=$pointerId x=$x y=$y size=${width}x$height " +
                        "pressure=$pressure buttons=$buttons")
                }
            } catch (e: IOException) {
                // the app went away
            }
        }
    }
}
