package com.cydevia.screenshare

import android.os.Looper
import com.cydevia.screenshare.adb.AdbServerService
import com.cydevia.screenshare.stubs.FakeAdb
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, for at most 10 s. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    // The condition is checked before any idling, so one already true returns at once.
    while (!condition()) {
        // Fails only once the deadline has passed with the condition still false.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
        // The sleep lets background threads move. Main looper posts run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts AdbServerService, as MainActivity asks the system to, and waits until adb runs. */
fun startAdbServer() = Robolectric.buildService(AdbServerService::class.java).create().also {
    // adb starts on its own thread, so creating the service is not enough.
    waitFor("adb server") { FakeAdb.running }
}

/** The views of this hierarchy, this one first. */
fun android.view.View.allViews(): List<android.view.View> =
    listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())
