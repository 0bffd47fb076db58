package com.cydevia.screenshare

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.adb.AdbClient
import com.cydevia.screenshare.adb.AndroidDevice
import com.cydevia.screenshare.stubs.FakeAdb
import com.cydevia.screenshare.stubs.UsbPhones
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AdbClient's rules: parsing `devices -l`, choosing the target, a closed client. */
@RunWith(RobolectricTestRunner::class)
class AdbClientRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = FakeAdb.reset()

    private fun plugTwo() {
        startAdbServer()
        UsbPhones.plug(app, FakeAdb.Phone("SER1", "prod1", "Model1", "dev1", wifiAddress = "10.0.0.1"))
        UsbPhones.plug(app, FakeAdb.Phone("SER2", "prod2", "Model\t@2", "dev2", wifiAddress = "10.0.0.2"))
        waitFor("two phones") { FakeAdb.serials().size == 2 }
    }

    @Test
    fun deviceListSkipsMalformedRecords() {
        plugTwo()
        val devices = AdbClient("token").use { it.getDeviceList() }
        assertEquals(listOf(AndroidDevice("SER1", "usb:1-1", "prod1", "Model1", "dev1", "device")), devices)
        // equal records hash alike, whatever their flags
        assertEquals(1, setOf(devices[0], devices[0].copy(state = 1, isNew = true, isFastboot = true)).size)
    }

    @Test
    fun targetsBySerialThenDevpath() {
        plugTwo()
        AdbClient("token").use { client ->
            fun wlan(device: AndroidDevice) = client.execAdbCommand(device, "shell", "ip -f inet addr show wlan0")!!
            assertEquals("    inet 10.0.0.2/24", wlan(AndroidDevice(serial = "SER2", devpath = "usb:1-1")).substringBefore(" brd"))
            assertEquals("    inet 10.0.0.1/24", wlan(AndroidDevice(serial = " ", devpath = "usb:1-1")).substringBefore(" brd"))
            assertEquals("    inet 10.0.0.2/24", wlan(AndroidDevice(serial = "(no serial number)", devpath = "usb:1-2")).substringBefore(" brd"))
            assertEquals("error: more than one device/emulator", wlan(AndroidDevice()))
        }
    }

    @Test
    fun closedClientRefusesCalls() {
        startAdbServer()
        val client = AdbClient("token")
        client.close()
        val listener = object : AdbClient.AdbResultListener {
            override fun onAdbResult(result: String) {}
        }
        assertEquals(-1, client.execAdbCommand(listener, "devices"))
        assertEquals(-1, client.execAdbCommand(listener, AndroidDevice("SER1"), "devices"))
        assertNull(client.execAdbCommand(AndroidDevice("SER1"), "devices"))
        assertEquals("NullPointerException", runCatching { client.getDeviceList() }.exceptionOrNull()?.javaClass?.simpleName)
        assertEquals("NullPointerException", runCatching { client.cancelCommands() }.exceptionOrNull()?.javaClass?.simpleName)
    }
}
