/*
 * Runs mirroring and projection end to end. The chain starts with a tap on a row in MainActivity's
 * list, goes through the activity or service that the tap starts, and ends at the screen server on
 * a FakeAdb phone. The phone's output lines record the options the server was started with and the
 * control messages it received. plugPhone gives each test one listed USB phone. The system does
 * not run started activities and services here, so the tests build them with Robolectric from the
 * intents MainActivity issued and deliver results and later intents by hand. tearDown resets
 * FakeAdb so that forwarded ports and phones do not carry over.
 */
package com.cydevia.screenshare

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.view.MotionEvent
import android.view.TextureView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.mirror.ScreenMirrorActivity
import com.cydevia.screenshare.projection.ProjectionService
import com.cydevia.screenshare.stubs.FakeAdb
import com.cydevia.screenshare.stubs.UsbPhones
import com.cydevia.screenshare.utils.PreferenceProvider
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

/** J4 (mirror) and J5 (project), from a tap on MainActivity's list to the phone's screen server. */
@RunWith(RobolectricTestRunner::class)
class ScreenSharingJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val phone = FakeAdb.Phone("SER1", "prod1", "Model1", "dev1")

    @Before
    fun plugPhone() {
        startAdbServer()
        UsbPhones.plug(app, phone)
        waitFor("row") { rule.activity.devices.size == 1 }
    }

    @After
    fun tearDown() = FakeAdb.reset()

    /**
     * Matches by prefix, since output lines carry extra detail after the part the tests check.
     */
    private fun outputHas(line: String) = phone.output.any { it.startsWith(line) }

    /**
     * Splits the server start line into space-separated tokens such as max_size=1280.
     */
    private fun serverOptions() = phone.output.first { it.startsWith("server started: ") }.split(" ")

    /**
     * Drains the queue of started services until it finds one with the given action; earlier
     * intents are dropped, and an empty queue fails the test.
     */
    private fun nextService(action: String): Intent {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: throw AssertionError("no $action")
            if (intent.action == action) return intent
        }
    }

    @Test
    fun mirrorShowsThePhoneAndSendsTouches() {
        PreferenceProvider.getDefaultSharedPreferences(app).edit().putString("key_mirroring_resolution", "1280").apply()
        val decoded = AtomicInteger()
        // Counts the bytes fed to the shadow decoder, so the test can tell that video reached the
        // codec.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            decoded.addAndGet(input.remaining())
            output.put(input)
        })
        // The Mirror tab is selected by default, so a tap on the row opens ScreenMirrorActivity.
        rule.onNodeWithText("SER1 - prod1 (Model1)").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(ScreenMirrorActivity::class.java.name, intent.component?.className)

        val controller = Robolectric.buildActivity(ScreenMirrorActivity::class.java, intent).setup()
        val textureView = controller.get().findViewById<TextureView>(R.id.textureView)!!
        // Reporting a 480x800 surface is what lets the mirror activity start decoding into it.
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 800)
        waitFor("video decoded") { decoded.get() > 200 && textureView.width > 0 }
        assertTrue("max_size=1280" in serverOptions())
        assertTrue(outputHas("device meta: Model1 590x1280"))
        // The view must take the phone's 590x1280 aspect ratio, within 0.01.
        assertEquals(590.0 / 1280, textureView.width.toDouble() / textureView.height, 0.01)

        // A quarter of the width and half of the height; scaled to the 590x1280 device this gives
        // x=147 (147.5 rounded down) and y=640, as asserted below.
        val x = textureView.width / 4f
        val y = textureView.height / 2f
        textureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        waitFor("touch") { outputHas("control: touch") }
        // The touch must reach the phone in device pixels, carrying the device size, full pressure
        // 65535 and pointer 0.
        assertTrue(outputHas("control: touch action=0 pointer=0 x=147 y=640 size=590x1280 pressure=65535 buttons=0"))

        // Mirroring holds exactly one forwarded port, and destroying the activity must remove it.
        val port = FakeAdb.forwardedPorts().single()
        controller.pause().stop().destroy()
        waitFor("forward removed") { port !in FakeAdb.forwardedPorts() }
    }

    @Test
    fun projectionStartsReportsAndStops() {
        // a recreated screen still follows the projection state
        rule.activityRule.scenario.recreate()
        waitFor("row") { rule.activity.devices.size == 1 }
        PreferenceProvider.getDefaultSharedPreferences(app).edit().putString("key_projection_resolution", "720").apply()
        // Switches to the Project tab, so a row tap asks for screen capture consent instead of
        // opening the mirror.
        rule.onNodeWithText("Project").performClick()
        rule.onNodeWithText("SER1 - prod1 (Model1)").performClick()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // A Binder in EXTRA_MEDIA_PROJECTION makes the result look like granted consent.
        val consentData = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder())
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, consentData)

        // The service is built from the start intent MainActivity sent after consent and is given
        // start id 1.
        val service = Robolectric.buildService(ProjectionService::class.java, nextService(ProjectionService.ACTION_START_PROJECTION))
            .create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        waitFor("device meta") { outputHas("device meta: Model1") }
        // The projection resolution preference reaches the server as max_size, alongside
        // project_screen=true.
        assertTrue(serverOptions().containsAll(listOf("project_screen=true", "max_size=720")))
        // projectionRunning must carry the service's state over to the activity.
        waitFor("running") { rule.activity.projectionRunning.value }

        rule.onNodeWithContentDescription("Stop projection").performClick()
        // The stop intent goes to the same service instance with start id 2.
        service.withIntent(nextService(ProjectionService.ACTION_STOP_PROJECTION)).startCommand(0, 2)
        // Stopping must clear both the running flag and every forwarded port.
        waitFor("stopped") { !rule.activity.projectionRunning.value && FakeAdb.forwardedPorts().isEmpty() }
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        rule.onNodeWithContentDescription("Stop projection").assertDoesNotExist()
    }

    @Test
    fun refusedConsentStartsNothing() {
        rule.onNodeWithText("Project").performClick()
        rule.onNodeWithText("SER1 - prod1 (Model1)").performClick()
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // A cancelled consent delivers no data intent.
        shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("App didn't get permission"))
        // Only a status request is sent, and no service intent may follow it.
        nextService(ProjectionService.ACTION_GET_PROJECTION_STATUS)
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
