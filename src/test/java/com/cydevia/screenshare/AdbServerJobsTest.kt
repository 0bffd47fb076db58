package com.cydevia.screenshare

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.adb.AdbServerService
import com.cydevia.screenshare.adb.AndroidDevice
import com.cydevia.screenshare.adb.DeviceListingService
import com.cydevia.screenshare.stubs.FakeAdb
import com.cydevia.screenshare.stubs.ShadowUsbPermissionDialog
import com.cydevia.screenshare.stubs.UsbPhones
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

        // the flag is set just after the STARTED broadcast, so ask until it answers true
        waitFor("online") {
            controller.withIntent(Intent(AdbServerService.ACTION_GET_ADB_SERVER_ONLINE)).startCommand(0, 1)
            received.lastOrNull { it.action == AdbServerService.ACTION_ADB_SERVER_ONLINE }?.getBooleanExtra("key.result", false) == true
        }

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

    @Test
    fun usbPermissionThenQuit() {
        listen(AdbServerService.ACTION_ADB_DEVICE_CONNECTED)
        val controller = startAdbServer()
        val usb = UsbPhones.plug(app, FakeAdb.Phone("SER3", "prod3", "Model3", "dev3"), permission = false)
        waitFor("permission request") { ShadowUsbPermissionDialog.requests.containsKey(usb.deviceName) }
        assertEquals(emptyList<String>(), FakeAdb.serials())

        UsbPhones.grant(app, usb)
        waitFor("registered") { AdbServerService.ACTION_ADB_DEVICE_CONNECTED in actions() }
        assertEquals(listOf("SER3"), FakeAdb.serials())

        controller.withIntent(Intent(AdbServerService.ACTION_QUIT_APP)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun deviceListingServiceSendsAdbAndFastbootPhones() {
        listen(DeviceListingService.ACTION_SENT_DEVICE_LIST)
        startAdbServer()
        UsbPhones.plug(app, FakeAdb.Phone("SER1", "prod1", "Model1", "dev1"))
        UsbPhones.plug(app, FakeAdb.Phone("FB1", "", "", "", fastboot = true))
        waitFor("adb phone") { FakeAdb.serials() == listOf("SER1") }

        Robolectric.buildIntentService(DeviceListingService::class.java,
            Intent(DeviceListingService.ACTION_GET_DEVICE_LIST)).create().handleIntent()
        waitFor("list") { DeviceListingService.ACTION_SENT_DEVICE_LIST in actions() }
        val list = received.last().getParcelableArrayListExtra<AndroidDevice>(DeviceListingService.KEY_DEVICE_LIST)!!
        assertEquals(listOf("SER1" to false, "FB1" to true), list.map { it.serial to it.isFastboot })
    }
}
