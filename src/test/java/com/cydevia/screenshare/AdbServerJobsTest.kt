package com.cydevia.screenshare

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.adb.AdbServerService
import com.cydevia.screenshare.adb.AndroidDevice
import com.cydevia.screenshare.adb.DeviceListingService
import com.cydevia.screenshare.stubs.FakeAdb
import com.cydevia.screenshare.stubs.UsbPhones
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J10, J11: the adb server service and the device listing service over the stand-in adb. */
@RunWith(RobolectricTestRunner::class)
class AdbServerJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val received = ArrayList<Intent>()

    @After
    fun tearDown() = FakeAdb.reset()

    private fun listen(vararg actions: String) {
        val filter = IntentFilter()
        actions.forEach(filter::addAction)
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, filter, Context.RECEIVER_EXPORTED)
    }

    private fun actions() = received.map { it.action }

    @Test
    fun serverStartsAnswersAndFollowsUsbPhones() {
        listen(AdbServerService.ACTION_ADB_STARTING, AdbServerService.ACTION_ADB_STARTED,
            AdbServerService.ACTION_ADB_SERVER_ONLINE, AdbServerService.ACTION_ADB_DEVICE_CONNECTED,
            AdbServerService.ACTION_ADB_DEVICE_DISCONNECTED, AdbServerService.ACTION_FASTBOOT_DEVICE_CONNECTED,
            AdbServerService.ACTION_FASTBOOT_DEVICE_DISCONNECTED)
        val controller = Robolectric.buildService(AdbServerService::class.java).create()
        waitFor("started") { AdbServerService.ACTION_ADB_STARTED in actions() }
        assertEquals(AdbServerService.ACTION_ADB_STARTING, actions().first())

        controller.withIntent(Intent(AdbServerService.ACTION_GET_ADB_SERVER_ONLINE)).startCommand(0, 1)
        waitFor("online") { AdbServerService.ACTION_ADB_SERVER_ONLINE in actions() }
        assertTrue(received.last().getBooleanExtra("key.result", false))

        val phone = FakeAdb.Phone("SER1", "prod1", "Model1", "dev1")
        val usb = UsbPhones.plug(app, phone)
        waitFor("connected") { AdbServerService.ACTION_ADB_DEVICE_CONNECTED in actions() }
        assertEquals("SER1", received.last().getStringExtra(AdbServerService.KEY_SERIAL))

        UsbPhones.unplug(app, phone, usb)
        waitFor("disconnected") { AdbServerService.ACTION_ADB_DEVICE_DISCONNECTED in actions() }

        val fastboot = FakeAdb.Phone("FB1", "", "", "", fastboot = true)
        val fastbootUsb = UsbPhones.plug(app, fastboot)
        waitFor("fastboot connected") { AdbServerService.ACTION_FASTBOOT_DEVICE_CONNECTED in actions() }
        UsbPhones.unplug(app, fastboot, fastbootUsb)
        waitFor("fastboot disconnected") { AdbServerService.ACTION_FASTBOOT_DEVICE_DISCONNECTED in actions() }
        val lost = received.last().getParcelableExtra<AndroidDevice>("key.android.device")!!
        assertEquals("FB1", lost.serial)
        assertTrue(lost.isFastboot)
    }
}
