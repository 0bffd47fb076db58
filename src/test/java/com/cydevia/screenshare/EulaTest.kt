/*
 * Drives the launch activity in Robolectric and checks the licence gate. On the first launch the
 * agreement must show; Agree must store a flag in "eula_prefs" and open MainActivity, and Disagree
 * must only finish the activity. Once the flag is set, the screen must skip ahead on the main
 * thread. launchAndRead is how tests get the agreement text on screen: it steps the Compose clock
 * by hand until the Agree button exists.
 */
package com.cydevia.screenshare

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the launcher shows the EULA until it is agreed to. */
@RunWith(RobolectricTestRunner::class)
class EulaTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * onActivity runs its block synchronously on the main thread, so the lateinit is assigned
     * before it is returned.
     */
    private fun launch(): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch(SplashActivity::class.java).onActivity { activity = it }
        return activity
    }

    /** Waits for the text to load; the spinner before it never lets Compose idle. */
    private fun launchAndRead(): Activity {
        // With auto-advance off, the test drives frames itself; waitFor still fails after 10 s if
        // Agree never appears.
        rule.mainClock.autoAdvance = false
        val activity = launch()
        waitFor("eula text") {
            rule.mainClock.advanceTimeByFrame()
            rule.onAllNodesWithText("Agree").fetchSemanticsNodes().isNotEmpty()
        }
        // Turned back on so that later clicks and assertions can let Compose settle again.
        rule.mainClock.autoAdvance = true
        return activity
    }

    @Test
    fun firstLaunchShowsEulaAndAgreeOpensMain() {
        val agreed = launchAndRead()
        rule.onNodeWithText("End user licence agreement").assertExists()
        rule.onNodeWithText("Cydevia Screen Share - End User Licence Agreement", substring = true).assertExists()
        rule.onNodeWithText("Disagree").assertExists()
        rule.onNodeWithText("Agree").performClick()
        // Agree must start MainActivity, finish this activity and persist the agreement under
        // key_agreed_to_eula.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(agreed.isFinishing)
        assertTrue(app.getSharedPreferences("eula_prefs", Context.MODE_PRIVATE).getBoolean("key_agreed_to_eula", false))
    }

    @Test
    fun disagreeClosesTheApp() {
        val declined = launchAndRead()
        rule.onNodeWithText("Disagree").performClick()
        assertTrue(declined.isFinishing)
        // Declining must start no other activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun laterLaunchSkipsToMain() {
        val shown = launchAndRead()
        // commit writes synchronously, so the flag is already visible when the composable below
        // reads it.
        app.getSharedPreferences("eula_prefs", Context.MODE_PRIVATE).edit().putBoolean("key_agreed_to_eula", true).commit()
        // the skip navigates, so it comes on the main thread
        var skippedOn: Thread? = null
        // The activity launched above only hosts the composable here; EulaScreen gets a first
        // callback that records the thread it runs on, and two empty ones.
        shown.setContentView(ComposeView(shown).apply { setContent { EulaScreen({ skippedOn = Thread.currentThread() }, {}, {}) } })
        waitFor("skip on main") { rule.mainClock.advanceTimeByFrame(); skippedOn != null }
        assertEquals(Looper.getMainLooper().thread, skippedOn)

        // A fresh launch with the flag set must finish by itself and hand over to MainActivity
        // without any click.
        val activity = launch()
        waitFor("skip") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
