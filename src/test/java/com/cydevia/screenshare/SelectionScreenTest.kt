/*
 * Renders SelectionScreen by itself inside a PreferenceActivity host. Each callback is recorded as
 * a string in calls, so tests can assert what a tap asked for without running any device code.
 * projectionRunning is Compose state, so setting it recomposes the screen and shows or hides the
 * stop control. The tests cover the Mirror and Project tabs, the per-row Wi-Fi button, the stop
 * control, the network connect dialog, and how a row's text is built from a device's fields.
 */
package com.cydevia.screenshare

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.cydevia.screenshare.adb.AndroidDevice
import com.cydevia.screenshare.prefs.PreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J3 and the device screen's controls, with SelectionScreen alone. */
@RunWith(RobolectricTestRunner::class)
class SelectionScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<PreferenceActivity>()

    private val one = AndroidDevice("SER1", "usb:1", "prod1", "Model1", "dev1", "device")
    /**
     * Offline state, to show that such a row still takes taps.
     */
    private val two = AndroidDevice("SER2", "usb:2", "prod2", "Model2", "dev2", "offline")
    private val projectionRunning = mutableStateOf(false)
    private val calls = ArrayList<String>()

    /**
     * setContent replaces the host activity's own content and must run on the UI thread;
     * waitForIdle lets the first composition finish before any node lookup.
     */
    private fun show(devices: List<AndroidDevice>) {
        rule.runOnUiThread {
            rule.activity.setContent {
                SelectionScreen(devices, projectionRunning.value, TestEmptyAction1,
                    onEnableAdbTcpIp = { calls += "wifi ${it.serial}" },
                    onSelectDeviceAndMode = { device, mode -> calls += "$mode ${device.serial}" },
                    onStopProjection = { calls += "stop" },
                    onConnectNewDevice = { ip, port -> calls += "connect $ip:$port" },
                    isPremiumEnabled = false)
            }
        }
        rule.waitForIdle()
    }

    @Test
    fun tabsRowsWifiAndStop() {
        show(listOf(one, two))
        // Mirror is the tab selected at first.
        rule.onNodeWithText("SER1 - prod1 (Model1)").performClick()
        rule.onNodeWithText("Project").performClick()
        rule.onNodeWithText("SER2 - prod2 (Model2)").performClick()
        assertEquals(listOf("Mirror SER1", "Project SER2"), calls)

        // The Wi-Fi button is the clickable sibling of the row's text; searching the unmerged tree
        // lets it match as a node separate from that text.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("SER1 - prod1 (Model1)")), useUnmergedTree = true).performClick()
        assertEquals("wifi SER1", calls.last())
        // After the Wi-Fi call the screen shows a progress message naming the serial.
        rule.onNodeWithText("Trying to enable WiFi connection (adb tcpip) for device SER1...").assertExists()

        rule.onNodeWithContentDescription("Stop projection").assertDoesNotExist()
        // Setting the state recomposes the screen, which then shows the stop control.
        projectionRunning.value = true
        rule.onNodeWithContentDescription("Stop projection").performClick()
        assertEquals("stop", calls.last())
    }

    @Test
    fun connectionDialogPortRules() {
        show(listOf(one))
        rule.onNodeWithText("Wi-Fi connect").performClick()
        // The dialog opens with a default address and port 5555 filled in, and both fields are
        // replaced.
        rule.onNodeWithText("192.168.0.29").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("5555").performTextReplacement("6000")
        // A port containing a non-digit is rejected, and the field keeps 6000.
        rule.onNodeWithText("6000").performTextReplacement("60a0")
        rule.onNodeWithText("6000").assertExists()
        rule.onNodeWithText("Connect").performClick()
        assertEquals("connect 127.0.0.1:6000", calls.last())

        rule.onNodeWithText("Wi-Fi connect").performClick()
        // An empty port falls back to 5555, and the reopened dialog starts again from the default
        // address.
        rule.onNodeWithText("5555").performTextReplacement("")
        rule.onNodeWithText("Connect").performClick()
        assertEquals("connect 192.168.0.29:5555", calls.last())
        // Connect closes the dialog.
        rule.onNodeWithText("Connect").assertDoesNotExist()
    }

    @Test
    fun rowTextLeavesOutMissingFields() {
        // For row text, a null serial shows "no serial", a null model is left out along with its
        // brackets, and a blank product is left out along with its " - ".
        show(listOf(AndroidDevice(null, "usb:1", "prod", null), AndroidDevice("SER", "usb:2", " ", "Model")))
        rule.onNodeWithText("no serial - prod").assertExists()
        rule.onNodeWithText("SER (Model)").assertExists()
    }
}
