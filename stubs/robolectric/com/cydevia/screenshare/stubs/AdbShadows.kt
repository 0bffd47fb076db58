// Stand-in for the app's native adb library under Robolectric: shadows of every `external` method
// that the app's Kotlin code calls, handing each call to FakeAdb (registered in robolectric.properties).
// UsbPhones plugs a FakeAdb phone in by USB and grants its permission, as the system side would;
// ShadowUsbPermissionDialog keeps the app's permission requests for that.
package com.cydevia.screenshare.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.cydevia.screenshare.adb.AdbClient
import com.cydevia.screenshare.adb.AdbServerService
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowUsbManager

@Implements(value = AdbClient::class, isInAndroidSdk = false)
class ShadowAdbClient {
    @Implementation
    fun setClientToken(token: String) {
    }

    @Implementation
    fun createAdbClient(): Long = FakeAdb.newClient()

    @Implementation
    fun destroyAdbClient(ptr: Long) {
    }

    @Implementation
    fun execAdbCommand(ptr: Long, callback: AdbClient.AdbResultListener?, vararg args: String): Int =
        FakeAdb.exec(args.toList()) { callback?.onAdbResult(it) }

    @Implementation
    fun execAdbCommand2(ptr: Long, vararg args: String): String? {
        val output = ArrayList<String>()
        FakeAdb.exec(args.toList()) { output += it }
        return output.joinToString("\n")
    }
}

@Implements(value = AdbServerService::class, isInAndroidSdk = false)
class ShadowAdbServerService : ShadowService() {
    @Implementation
    fun adbStart(cacheDir: String, clientToken: String): Boolean = FakeAdb.start()

    @Implementation
    fun isAdbDevice(fd: Int): Boolean = FakeAdb.isAdbDevice()

    @Implementation
    fun registerAdbDevice(fd: Int) = FakeAdb.registerUsbDevice()

    companion object {
        @JvmStatic
        @Implementation
        fun isAdbServerRunning(): Boolean = FakeAdb.running

        @JvmStatic
        @Implementation
        fun isFastbootDevice(fd: Int, devname: String, serial: String?): Boolean = FakeAdb.isFastbootDevice(devname)

        @JvmStatic
        @Implementation
        fun execFastboot(outfile: String, errfile: String, fd: Int, devName: String, serial: String, vararg args: String) =
            FakeAdb.execFastboot(devName, outfile, errfile, args.toList())

        @JvmStatic
        @Implementation
        fun setOnConnectedListener(listener: AdbClient.AdbResultListener) {
            FakeAdb.onConnected = listener
        }

        @JvmStatic
        @Implementation
        fun setOnDisconnectedListener(listener: AdbClient.AdbResultListener) {
            FakeAdb.onDisconnected = listener
        }

        @JvmStatic
        @Implementation
        fun setOnFatalErrorListener(listener: AdbClient.AdbResultListener) {
            FakeAdb.onFatalError = listener
        }
    }
}

/** Plugs FakeAdb phones in and out by USB, as the system side would. */
object UsbPhones {
    fun plug(context: Context, phone: FakeAdb.Phone, permission: Boolean = true): UsbDevice {
        val name = FakeAdb.plugUsb(phone)
        val device = UsbDevice.Builder(name, 0x18d1, 0x4ee7, 0, 0, 0, "Cydevia", phone.model, "1.0",
            arrayOf(), phone.serial, false, false, false, false, false)
            .build(object : IUsbSerialReader {
                override fun getSerial(packageName: String?) = phone.serial
                override fun asBinder() = null
            })
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
        context.sendBroadcast(Intent("bugjaeger.action.usb.device.connected").putExtra("device", device))
        return device
    }

    /** The user allows the app to use the device: the system answers the app's request. */
    fun grant(context: Context, device: UsbDevice) {
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        ShadowUsbPermissionDialog.requests.remove(device.deviceName)!!.send(context, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }

    fun unplug(context: Context, phone: FakeAdb.Phone, device: UsbDevice) {
        shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
        FakeAdb.unplugUsb(phone)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }
}

/** The system's USB permission dialog: it keeps each request; UsbPhones.grant answers it as the system would. */
@Implements(value = UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // The system would show a dialog and send pi with the user's answer. Here nothing is shown
        // or sent until UsbPhones.grant, and a newer request for the same device name replaces the
        // older one.
        requests[device.deviceName] = pi
    }

    companion object {
        val requests = ConcurrentHashMap<String, PendingIntent>()
    }
}
