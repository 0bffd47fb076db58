/*
 * Helpers for mirroring another Android device's screen over adb, along with notification and
 * stream utilities. launchTargetServer first pushes the server apk (pushServerToDevice), then
 * starts it with app_process. adbForward maps a local TCP port to the device's abstract socket,
 * and connectToServer and readDeviceInfo then work on that port. disableAdbTunnel and
 * disableAllForwardTunnels remove the mapping again. The only shared state is top-level constants
 * for the paths, the socket name and the notification ids, so every function gets the AdbClient
 * and device it needs as parameters.
 */
package com.cydevia.screenshare.adb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import android.view.Display
import android.view.WindowManager

import androidx.core.app.NotificationCompat

import com.cydevia.screenshare.MainActivity
import com.cydevia.screenshare.R

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.WritableByteChannel

private const val TAG = "cydevia_util"
const val CHANNEL_ID = "cydevia.channel.id"

/**
 * These are the notification ids, which are kept distinct so that the running and status
 * notifications do not replace each other.
 */
const val NOTIFICATION_ID_SERVER_RUNNING = 123466
const val NOTIFICATION_ID_STATUS_CHANGED = 112233

val SCREEN_SERVER_NAME = "cydevia_screen_server.apk"
val DEST_DIR = "/data/local/tmp"
/**
 * The resulting path is "/data/local/tmp/cydevia_screen_server.apk". The push writes to this path,
 * and the same value is the CLASSPATH when the server is launched.
 */
val SCREEN_SERVER_PATH = "$DEST_DIR/$SCREEN_SERVER_NAME"
val SERVER_CLASS = "com.genymobile.scrcpy.Server"
/**
 * This is the abstract socket name on the device. The forward and reverse tunnels in this file all
 * point at "localabstract:" plus this name.
 */
val DEVICE_SOCKET_NAME = "cydevia"

val pushResultListener = object : AdbClient.AdbResultListener {
    override fun onAdbResult(result: String) {
        Log.d(TAG, "push result: ${result}")
    }
}
val IP_V4_PATTERN = "^((25[0-5]|(2[0-4]|1[0-9]|[1-9]|)[0-9])(\\.(?!$)|$)){4}$".toRegex()
/**
 * This builds the foreground notification. Tapping it opens customActivityIntent, or MainActivity
 * with customAction as its action. When addSwitchOffButton is set, the action button sends
 * ACTION_QUIT_APP to AdbServerService.
 */
fun createServerRunningNotification(context: Context, contentText: String? = null, titleText: String? = null,
                                    playSound: Boolean = false, addSwitchOffButton: Boolean = true,
                                    customAction: String? = null,
                                    customActivityIntent: Intent? = null): Notification {
    // The channel must exist before the builder uses CHANNEL_ID on API 26+, so it is created on
    // every call.
    createNotificationChannel(context)

    val intent = customActivityIntent ?: Intent(context, MainActivity::class.java).apply {
        customAction?.let {
            action = it
        }
    }

    val pendingIntent: PendingIntent =
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

    val openSubIntent = Intent(context, MainActivity::class.java).apply {
        customAction?.let {
            action = it
        }
    }
    val contentPendingIntent: PendingIntent =
        PendingIntent.getActivity(
            context, 0, openSubIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    val stopServiceIntent = Intent(context, AdbServerService::class.java).apply {
        action = AdbServerService.ACTION_QUIT_APP
    }
    // The request code CODE_QUIT_APP keeps this service PendingIntent separate from the activity
    // intents, which use code 0.
    val stopServicePendingIntent =
        PendingIntent.getService(context, AdbServerService.CODE_QUIT_APP, stopServiceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


    val contentTextString = contentText ?: context.getString(R.string.notification_server_running_description)
    val titleTextString = titleText ?: context.getString(R.string.notification_server_running_title)


    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_logo_small)
        .setContentTitle(titleTextString)
        .setContentText(contentTextString)
        .setContentIntent(pendingIntent)
    // A silent notification clears its sound and gets low priority, while a sounding one gets high
    // priority. Priority only applies below API 26, where channels do not exist.
    if (!playSound) {
        builder.setSound(null)
        builder.priority = NotificationCompat.PRIORITY_LOW
    } else {
        builder.priority = NotificationCompat.PRIORITY_HIGH
    }

    if (addSwitchOffButton) {
        builder.addAction(R.drawable.ic_baseline_toggle_off_24,
            context.getString(R.string.but_notification_switch_off),
            stopServicePendingIntent)
    }
    return builder.build()
}

fun createNotificationChannel(context: Context) {
    // Notification channels only exist from API 26, so older releases skip this step entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = context.getString(R.string.channel_name)
        val descriptionText = context.getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // The channel has its sound set to null and default importance.
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            setSound(null, null)
        }
        // Register the channel with the system.
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}

fun logException(e: Exception) {
    e.printStackTrace()
}

/**
 * This reads exactly size bytes by looping, because read may return fewer bytes than asked for. It
 * throws IOException if the stream ends first. If size is 0, it returns an empty array without
 * reading.
 */
fun readExactly(inputStream: InputStream, size: Int) : ByteArray {
    val result = ByteArray(size)

    var readOffset = 0
    var remaining = size
    while (remaining > 0) {
        val n = inputStream.read(result, readOffset, remaining)
        if (n == -1) {
            throw IOException("End of stream reached before requested number of bytes could be read")
        }
        readOffset += n
        remaining -= n
    }
    return result
}


/**
 * This works the same as the overload above, but it fills outArray from index 0 instead of
 * allocating an array. outArray must therefore hold at least size bytes.
 */
fun readExactly(inputStream: InputStream, outArray: ByteArray, size: Int) {
    var readOffset = 0
    var remaining = size
    while (remaining > 0) {
        val n = inputStream.read(outArray, readOffset, remaining)
        if (n == -1) {
            throw IOException("End of stream reached before requested number of bytes could be read")
        }
        readOffset += n
        remaining -= n
    }
}

/**
 * This writes every remaining byte of the buffer. Os.write advances the buffer's position by the
 * number of bytes written. An interrupted call (EINTR) is simply retried, and any other errno is
 * wrapped in an IOException.
 */
fun writeFully(fd: FileDescriptor, from: ByteBuffer) {
    var remaining: Int = from.remaining()
    while (remaining > 0) {
        try {
            val w = Os.write(fd, from)
            remaining -= w
        } catch (e: ErrnoException) {
            if (e.errno != OsConstants.EINTR) {
                throw IOException(e)
            }
        }
    }
}

/**
 * This is the channel counterpart of the function above. Each write advances the position of from,
 * and the loop ends once the byte count taken at entry has been written.
 */
fun writeFully(outStream: WritableByteChannel, from: ByteBuffer) {
    var remaining: Int = from.remaining()
    while (remaining > 0) {
        try {
            val w = outStream.write(from)
            remaining -= w
        } catch (e: ErrnoException) {
            if (e.errno != OsConstants.EINTR) {
                throw IOException(e)
            }
        }
    }
}

/**
 * This returns the default display's rotation as a Surface.ROTATION_* value (0–3). From API 30 it
 * reads the rotation through a display context, and below that through
 * WindowManager.defaultDisplay. It returns 0 if no display is available.
 */
fun getRotation(context: Context): Int {
    val rotation: Int?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowContext: Context =
            context.createDisplayContext(
                context.getSystemService(DisplayManager::class.java)!!.getDisplay(
                    Display.DEFAULT_DISPLAY
                )
            )
        rotation = windowContext.display?.rotation
    } else {
        rotation = context.getSystemService(WindowManager::class.java)!!.defaultDisplay.rotation
    }
    return rotation ?: 0
}

/**
 * This tries local ports fromPort..toPort in turn, which is 17 ports with the defaults. It returns
 * the first port where "adb forward tcp:N localabstract:cydevia" returns 0, or -1 if none
 * succeeds.
 */
fun adbForward(adbClient: AdbClient, device : AndroidDevice?, fromPort: Int = 27183,
               toPort: Int = 27199): Int {
    val resultListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String) {
            Log.d(TAG, "forward result: ${result}")
        }
    }
    for (tryPort in fromPort..toPort) {
        val localPortString = "tcp:$tryPort"
        val remotePortString = "localabstract:$DEVICE_SOCKET_NAME"
        Log.d(TAG, "trying to forward ${device} on port ${tryPort}")
        val result = adbClient.execAdbCommand(resultListener, device, "forward",
                                                                localPortString,
                                                                remotePortString)
        if (result == 0) {
            return tryPort
        }
    }
    return -1
}


/**
 * This removes one tunnel. When tunnelForward is false it removes the reverse tunnel on the
 * abstract socket. Otherwise it removes the forward on tcp:port, so port must be the value
 * adbForward returned.
 */
fun disableAdbTunnel(adbClient: AdbClient, device: AndroidDevice?, port: Int = -1,
                     tunnelForward: Boolean = true) {
    if (tunnelForward == false) {
        val result = adbClient.execAdbCommand(device, "reverse", "--remove", "localabstract:$DEVICE_SOCKET_NAME")
        Log.d(TAG, "removed adb reverse=$result")
    } else {
        val result = adbClient.execAdbCommand(device, "forward", "--remove", "tcp:$port")
        Log.d(TAG, "removed adb foward=$result")
    }
}

/**
 * This removes a forward on every port in the range, 17 with the defaults, whether or not one was
 * set. It covers any port adbForward could have chosen.
 */
fun disableAllForwardTunnels(adbClient: AdbClient, device: AndroidDevice?, fromPort: Int = 27183,
                             toPort: Int = 27199) {
    for (tryPort in fromPort..toPort) {
        val result = adbClient.execAdbCommand(device, "forward", "--remove", "tcp:$tryPort")
        Log.d(TAG, "removed adb foward=$result")
    }
}

/**
 * This pushes the server and then runs it through "adb shell app_process" with CLASSPATH set to
 * the pushed apk. Options are passed as key=value arguments after the class name and "1.17". The
 * server's output goes to the logging listener. The return value is the exit result of
 * execAdbCommand.
 */
fun launchTargetServer(context: Context, adbClient: AdbClient, device: AndroidDevice?,
                       tunnelForward: Boolean = true, projectScreen: String = "false",
                       maxSize: String = "0", bitRate: String = "8000000",
                       maxFps: String = "60"): Int {
    pushServerToDevice(context, adbClient, device)

    val resultListener = object : AdbClient.AdbResultListener {
        override fun onAdbResult(result: String) {
            Log.d(TAG, ">>>>>> cydevia server: ${result}")
        }
    }

    // control is disabled while projecting the screen
    val control = when (projectScreen) {
        "true" -> "false"
        else -> "true"
    }
    // The arguments fix display 0, send device and frame metadata, and set cleanup and power_on.
    // projectScreen, bitRate, maxSize and maxFps are passed through as strings.
    val result = adbClient.execAdbCommand(resultListener, device, "shell",
                                                            "CLASSPATH=$SCREEN_SERVER_PATH",
                                                            "app_process", "/",
                                                            SERVER_CLASS, "1.17",
                                                            "project_screen=$projectScreen",
                                                            "log_level=debug",
                                                            "bit_rate=$bitRate",
                                                            "max_size=$maxSize",
                                                            "max_fps=$maxFps",
                                                            "lock_video_orientation=-1",
                                                            "tunnel_forward=$tunnelForward",
                                                            "control=$control",
                                                            "display_id=0",
                                                            "show_touches=false",
                                                            "stay_awake=false",
                                                            "power_off_on_close=false",
                                                            "clipboard_autosync=false",
                                                            "downsize_on_error=true",
                                                            "cleanup=true",
                                                            "power_on=true",
                                                            "send_device_meta=true",
                                                            "send_frame_meta=true")
    Log.d(TAG, "Launch screen server result = ${result}")
    return result
}

fun pushServerToDevice(context: Context, adbClient: AdbClient, device: AndroidDevice?) {
    // The apk is bundled as an asset and must be copied to a real file in cacheDir, because adb
    // push takes a file path.
    val file = File(context.cacheDir.absolutePath, SCREEN_SERVER_NAME)
    context.assets.open(SCREEN_SERVER_NAME).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
    val result = adbClient.execAdbCommand(pushResultListener, device,
                                          "push", file.absolutePath, SCREEN_SERVER_PATH)
    Log.d(TAG, "server push result=$result")
    // This checks the push by listing DEST_DIR. It throws if the listing is null or does not
    // contain the apk name, so a failed push stops the launch before app_process runs.
    val lsResult = adbClient.execAdbCommand(device, "shell", "ls", DEST_DIR)
    if (lsResult == null || lsResult.contains(SCREEN_SERVER_NAME) == false) {
        Log.e(TAG, "target server executable not listed")
        throw RuntimeException("Cannot list server after pusshing")
    }
}

/**
 * This reads the 68-byte device header. Bytes 0–63 hold the device name, and every zero byte in
 * them is dropped before UTF-8 decoding. Bytes 64–65 hold the width and 66–67 the height, each
 * big-endian.
 */
fun readDeviceInfo(stream: InputStream) : ScreenRecordDeviceInfo {
    val metaData = readExactly(stream, 68)
    val deviceNameBytes = metaData.copyOfRange(0, 64).filter { it != 0.toByte() }.toByteArray()
    val deviceName = String(deviceNameBytes, Charsets.UTF_8).trim()
    val widthBuffer = ByteBuffer.allocate(2)
    widthBuffer.order(ByteOrder.LITTLE_ENDIAN)
    // Putting the high byte second into a little-endian buffer gives a big-endian read. For
    // example, bytes 0x04 and 0x38 become 0x0438, which is a width of 1080.
    widthBuffer.put(metaData[65])
    widthBuffer.put(metaData[64])
    val width = widthBuffer.getShort(0)
    val heightBuffer = ByteBuffer.allocate(2)
    heightBuffer.order(ByteOrder.LITTLE_ENDIAN)
    heightBuffer.put(metaData[67])
    heightBuffer.put(metaData[66])
    val height = heightBuffer.getShort(0)
    return ScreenRecordDeviceInfo(deviceName, width.toInt(), height.toInt())
}

/**
 * This fits the video into the screen while keeping its aspect ratio, and centres it on the axis
 * with spare space. For example, screen 1080x2400 and video 720x1280 give hFactor 0.667 and
 * vFactor 0.533. Because hFactor is larger, the width becomes 1080 and the height
 * floor(1280*1080/720)=1920, with startY=(2400-1920)/2=240. The result is Rect(0,240,1080,2160).
 */
fun getRect(screenWidth: Int, screenHeight: Int, videoWidth: Int, videoHeight: Int) : Rect {
    // the video and the screen have different aspect ratios;
    // the video is fitted into the screen and centered
    val hFactor = videoWidth.toFloat() / screenWidth
    val vFactor = videoHeight.toFloat() / screenHeight
    var startX = 0.0f
    var startY = 0.0f
    var effectiveWidth = 0.0f
    var effectiveHeight = 0.0f
    if (hFactor > vFactor) {
        effectiveWidth = screenWidth.toFloat()
        // The height is floored to whole pixels before centring, so the Rect edges stay within the
        // screen.
        effectiveHeight = kotlin.math.floor(videoHeight * effectiveWidth / videoWidth).toInt().toFloat()
        startY = (screenHeight - effectiveHeight) / 2
    } else {
        effectiveHeight = screenHeight.toFloat()
        effectiveWidth = kotlin.math.floor(videoWidth * effectiveHeight / videoHeight).toInt().toFloat()
        startX = (screenWidth - effectiveWidth) / 2

    }
    return Rect(startX.toInt(), startY.toInt(), (startX + effectiveWidth).toInt(), (startY + effectiveHeight).toInt())
}

fun isValidIpAddress(ipStr: String?) : Boolean {
    return ipStr != null && IP_V4_PATTERN.matches(ipStr)
}

/**
 * Connects to the screen server through the forwarded port and reads its dummy byte. Until the
 * server listens, adb closes the connection at once, so it tries again, for about 10 s.
 */
fun connectToServer(port: Int, attempts: Int = 100): java.net.Socket {
    // Each attempt opens a fresh socket. A read of -1 means adb accepted the connection but
    // nothing listens on the device side yet. In that case the socket is closed and the attempt is
    // retried after 100 ms.
    repeat(attempts) {
        val socket = java.net.Socket("127.0.0.1", port)
        try {
            if (socket.getInputStream().read() != -1) return socket
        } catch (e: IOException) {
            Log.d(TAG, "server not reachable yet: $e")
        }
        socket.close()
        Thread.sleep(100)
    }
    throw IOException("Could not connect to the screen server on port $port")
}
