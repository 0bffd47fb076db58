/*
 * Checks the settings screen and PreferenceProvider. The first test picks values in two resolution
 * menus, which both start at "Original". It expects the picks stored in the default preferences
 * and shown again after recreation. The second test round-trips each value type through the
 * default preferences and checks that a named file is kept apart from them.
 */
package com.cydevia.screenshare

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cydevia.screenshare.prefs.PreferenceActivity
import com.cydevia.screenshare.utils.PreferenceProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8 (the settings screen) and J12 (preferences by URI). */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    @get:Rule
    val rule = createAndroidComposeRule<PreferenceActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun pickedResolutionsAreKept() {
        rule.onAllNodesWithText("Original").assertCountEquals(2)
        // Opens the first menu; its choice is stored under key_mirroring_resolution, as the
        // asserts below show.
        rule.onAllNodesWithText("Original")[0].performClick()
        rule.onNodeWithText("1280").performClick()
        // Once the first menu shows 1280, the only "Original" left is the second menu, which is
        // set to 720 for key_projection_resolution.
        rule.onAllNodesWithText("Original")[0].performClick()
        rule.onNodeWithText("720").performClick()
        val prefs = PreferenceProvider.getDefaultSharedPreferences(app)
        // Polls because the store may land after the click returns.
        waitFor("stored") { prefs.getString("key_projection_resolution", "") == "720" }
        assertEquals("1280", prefs.getString("key_mirroring_resolution", ""))

        rule.activityRule.scenario.recreate()
        // Both picks must survive activity recreation.
        rule.onNodeWithText("1280").assertExists()
        rule.onNodeWithText("720").assertExists()
    }

    @Test
    fun providerRules() {
        val prefs = PreferenceProvider.getDefaultSharedPreferences(app)
        prefs.edit().putString("s", "text").putInt("i", 7).putBoolean("b", true).putLong("l", 1L shl 40)
            .putFloat("f", 1.5f).apply()
        assertEquals("text", prefs.getString("s", ""))
        assertEquals(7, prefs.getInt("i", 0))
        assertEquals(true, prefs.getBoolean("b", false))
        // 1L shl 40 is 1099511627776, beyond the Int range, so the long must be stored without
        // truncation.
        assertEquals(1L shl 40, prefs.getLong("l", 0))
        assertEquals(1.5f, prefs.getFloat("f", 0f))

        val named = PreferenceProvider.getSharedPreferences(app, "named file")
        // A named file does not see the default file's keys and returns the defaults passed in.
        assertEquals("none", named.getString("s", "none"))
        assertEquals(3, named.getInt("i", 3))
        named.edit().putString("s", "other").apply()
        // Writing "s" to the named file leaves the default file's value untouched.
        assertEquals("text", prefs.getString("s", ""))

        named.edit().clear()
        assertEquals("none", named.getString("s", "none"))
        assertEquals("text", prefs.getString("s", ""))
    }
}
