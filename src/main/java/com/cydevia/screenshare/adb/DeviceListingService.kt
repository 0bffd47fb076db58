/*
 * Answers a device-list request by broadcasting the ADB devices, plus USB devices that pass the
 * fastboot check, under KEY_DEVICE_LIST. onHandleIntent sets the shared started flag under lock
 * while it works and clears it afterwards. onDestroy reads that flag with double-checked locking
 * and ends the whole process if the service is destroyed while a request is running. Native.init
 * runs before every intent, and errors from listing or broadcasting are printed rather than
 * rethrown.
 */
package com.cydevia.screenshare.adb

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import kotlin.system.exitProcess

class DeviceListingService : IntentService("DeviceListingService") {

    /**
     * Volatile so the unlocked first check in onDestroy sees the value that the worker thread last
     * wrote under the lock.
     */
    @Volatile
    private var started: Boolean = false
    private val lock = Any()

    companion object {
        val KEY_DEVICE_LIST = "key.device.list"
        val ACTION_GET_DEVICE_LIST = "action.adb.server.get.device.list"
        val ACTION_SENT_DEVICE_LIST = "action.adb.server.sent.device.list"
        private const val TAG = "DeviceListingService"
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock) {
            started = true
        }

        Native.init()

        if (intent?.action == ACTION_GET_DEVICE_LIST) {
            Log.d(TAG, "DeviceListingService requested device list")
            try {
                val intentToSend = Intent(ACTION_SENT_DEVICE_LIST)
                val clientToken = AdbServerService.getClientToken(this)
                val adbClient = AdbClient(clientToken)
                try {
                    val adbDevices = adbClient.getDeviceList()
                    // Fastboot devices are appended to the ADB list, so a single broadcast carries
                    // both kinds.
                    adbDevices.addAll(getFastbootDevices())
                    intentToSend.putParcelableArrayListExtra(KEY_DEVICE_LIST, adbDevices)
                    sendBroadcast(intentToSend)
                } finally {
                    // The client is destroyed whether or not the request succeeds.
                    adbClient.destroyAdbClient()
                }
                Log.d(TAG, "DeviceListingService adbClient destroyed successfully")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Also reached after a caught failure, so a later onDestroy then returns normally.
        synchronized(lock) {
            started = false
        }
    }

    fun getFastbootDevices(): List<AndroidDevice> {
        val fastbootDevices = mutableListOf<AndroidDevice>()
        val usbManager = this.getSystemService(Context.USB_SERVICE) as UsbManager
        val usbDevices = usbManager.deviceList
        usbDevices.forEach {
            // A failure on one USB device is printed and skipped, so the remaining devices are
            // still checked.
            try {
                if (AdbServerService.isFastbootDevice(usbManager, it.value)) {
                    Log.d(TAG, "connection to fastboot device estabilished")
                    val fastbootDevice = AndroidDevice()
                    fastbootDevice.device = it.key
                    fastbootDevice.serial = it.value.serialNumber
                    fastbootDevice.isFastboot = true
                    fastbootDevices.add(fastbootDevice)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return fastbootDevices
    }

    @Deprecated("Deprecated in Java")
    override fun onDestroy() {
        super.onDestroy()
        // The second check under the lock confirms that a request is still running before
        // exitProcess(0) ends the process.
        if (started) {
            synchronized(lock) {
                if (started) {
                    Log.d(TAG, "forcing System.exit()")
                    exitProcess(0)
                }
            }
        }
    }
}
