// The start: runs the app under Robolectric with the stand-ins (not a test; run it with
// `mvn test -Dtest=AppStart`). The launcher comes up with its EULA, Agree opens MainActivity, the
// adb server service that MainActivity asks for is started, and one stand-in phone is plugged in by
// USB. The log goes to standard output; PNGs of both screens are written to target/.
package com.cydevia.screenshare.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.MainActivity
import com.cydevia.screenshare.SplashActivity
import com.cydevia.screenshare.adb.AdbServerService
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            rule.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${file.absolutePath}")
    }

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // the spinner before the EULA text never lets Compose idle
        rule.mainClock.autoAdvance = false
        lateinit var launcher: Activity
        ActivityScenario.launch(SplashActivity::class.java).onActivity { launcher = it }
        runUntil { rule.onAllNodesWithText("Agree").fetchSemanticsNodes().isNotEmpty() }
        screenshot(launcher, "start-eula")
        rule.onNodeWithText("Agree").performClick()

        val main = ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity)
        Robolectric.buildService(AdbServerService::class.java).create()
        runUntil { FakeAdb.running }
        UsbPhones.plug(app, FakeAdb.Phone("R58M123456", "beyond1", "SM-G973F", "beyond1"))
        lateinit var activity: MainActivity
        main.onActivity { activity = it }
        runUntil { activity.devices.isNotEmpty() }
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        screenshot(activity, "start-main")
        println("phones listed: ${activity.devices}")
        FakeAdb.reset()
    }
}
