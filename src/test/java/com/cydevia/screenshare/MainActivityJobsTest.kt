/*
 * Exercises MainActivity against FakeAdb in three cases: USB phones plugged and unplugged through
 * UsbPhones broadcasts, network devices reached by host and port, and a USB phone switched to adb
 * over TCP. Each test first starts the adb server service. It then polls the activity's devices
 * list through rows() with waitFor, because the list fills asynchronously. FakeAdb holds phones
 * and forwards across tests, so tearDown resets it after each one. The first test also checks the
 * banner ad and the analytics collection flag.
 */
package com.cydevia.screenshare

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.stubs.FakeAdb
import com.cydevia.screenshare.stubs.UsbPhones
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** J2, J6, J7, J9, J13 through MainActivity and the stand-in adb. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = FakeAdb.reset()

    /**
     * The serials in list order, which every wait compares against.
     */
    private fun rows() = rule.activity.devices.map { it.serial }

    @Test
    fun listsUsbPhonesAndFollowsBroadcasts() {
        startAdbServer()
        val first = FakeAdb.Phone("SER1", "prod1", "Model1", "dev1")
        val firstUsb = UsbPhones.plug(app, first)
        UsbPhones.plug(app, FakeAdb.Phone("SER2", "prod2", "Model2", "dev2"))
        // Both phones must appear in plug order, each row reading serial - product (model).
        waitFor("two rows") { rows() == listOf("SER1", "SER2") }
        rule.onNodeWithText("SER1 - prod1 (Model1)").assertIsDisplayed()
        rule.onNodeWithText("SER2 - prod2 (Model2)").assertIsDisplayed()

        // Unplugging the first phone, identified by the USB handle that plug returned, must drop
        // only its row.
        UsbPhones.unplug(app, first, firstUsb)
        waitFor("one row") { rows() == listOf("SER2") }
        // After recreation the list is rebuilt and must still hold only the remaining phone.
        rule.activityRule.scenario.recreate()
        waitFor("listed on resume") { rows() == listOf("SER2") }

        // J9, J13: the banner shows below the list; analytics collection is on
        assertTrue(ShadowLog.getLogsForTag("BannerViewFactory").any { it.msg == "ads: banner loaded" })
        assertEquals("Ad", rule.activity.window.decorView.allViews().filterIsInstance<AdView>().single().text)
        assertTrue(FirebaseAnalytics.getInstance(app).collectionEnabled)
    }

    @Test
    fun connectsWifiPhones() {
        startAdbServer()
        // listen returns the port on which FakeAdb accepts the network connection for this phone.
        val port = FakeAdb.listen(FakeAdb.Phone("WIFI1", "wprod", "WModel", "wdev"))
        val results = ArrayList<String>()
        rule.activity.connectNewWifiDevice("127.0.0.1", port) { results += it }
        // A network device is listed with host:port as its serial.
        waitFor("wifi row") { rows() == listOf("127.0.0.1:$port") }
        rule.onNodeWithText("127.0.0.1:$port - wprod (WModel)").assertIsDisplayed()

        // Binding port 0 takes a free port, and use closes the socket right away, so nothing
        // listens there and the connect must fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        rule.activity.connectNewWifiDevice("127.0.0.1", closedPort) { results += it }
        // Both callbacks arrive asynchronously; the wait makes sure the success and the failure
        // are both in before comparing.
        waitFor("failure") { results.size == 2 }
        assertEquals(listOf("Successfully connected to 127.0.0.1:$port", "Could not connect to 127.0.0.1:$closedPort"), results)
    }

    @Test
    fun enablesAdbOverWifiForUsbPhone() {
        startAdbServer()
        // Only this phone has a wifiAddress, so only it can be reconnected over the network.
        UsbPhones.plug(app, FakeAdb.Phone("SER1", "prod1", "Model1", "dev1", wifiAddress = "127.0.0.1"))
        UsbPhones.plug(app, FakeAdb.Phone("NOWIFI", "prod2", "Model2", "dev2"))
        waitFor("usb rows") { rows().size == 2 }
        val results = ArrayList<String>()
        rule.activity.enableAdbTcpIp(rule.activity.devices.first { it.serial == "SER1" }) { results += it }
        // After tcpip the phone is connected at its address on port 5555 and gets its own row next
        // to the USB one.
        waitFor("connected over wifi") { "127.0.0.1:5555" in rows() }
        rule.onNodeWithText("127.0.0.1:5555 - prod1 (Model1)").assertIsDisplayed()

        rule.activity.enableAdbTcpIp(rule.activity.devices.first { it.serial == "NOWIFI" }) { results += it }
        waitFor("no ip") { results.size == 2 }
        assertEquals("connected to 127.0.0.1:5555", results[0])
        // Without a wifiAddress the call reports the IP lookup failure through the callback
        // instead of connecting.
        assertTrue(results[1].startsWith("Cannot get IP address!"))
    }
}
