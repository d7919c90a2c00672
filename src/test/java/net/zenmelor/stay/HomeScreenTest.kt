/*
 * Tests the home screen: saved stays listed after the activity is rebuilt, the demo button, and
 * lookup by code and last name. Stays are created or added through Services.api and SavedStays
 * directly, then checked on screen.
 */
package net.zenmelor.stay

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    /**
     * A getter, so every use fetches the store through SavedStays.get with the application
     * context.
     */
    private val saved get() = SavedStays.get(ApplicationProvider.getApplicationContext())

    @Test
    fun listsSavedStayAcrossRestartAndOpensIt() {
        val res = runBlocking { Services.api.demo() }
        saved.add(res.token, res.data)
        // Recreating the activity means the list shown next must come from what SavedStays kept,
        // not from the old screen.
        rule.activityRule.scenario.recreate()
        waitForText("Harbour View Hotel")
        tap("home_stay_${res.data.code}")
        waitForTag("stay_code")
        rule.onNodeWithTag("stay_code").assertTextEquals(res.data.code)
    }

    @Test
    fun demoStayIsCreatedSavedAndOpened() {
        tap("home_demo")
        waitForText("Here's a demo stay to try.")
        // The stay screen's code is expected to match the first saved entry's code.
        rule.onNodeWithTag("stay_code").assertTextEquals(saved.stays.value.first().code)
    }

    @Test
    fun findsStayByCodeAndLastName() {
        val res = runBlocking { Services.api.demo() }
        tap("home_find_stay")
        // A lowercase code and "demo" check that lookup matches the demo stay's code and last name
        // regardless of case.
        type("lookup_code", res.data.code.lowercase())
        type("lookup_last_name", "demo")
        tap("lookup_submit")
        waitForTag("stay_code")
        rule.onNodeWithTag("stay_code").assertTextEquals(res.data.code)
        assertNotNull(saved.stays.value.find { it.code == res.data.code })
    }

    @Test
    fun refusedLookupShowsFieldErrors() {
        tap("home_find_stay")
        // Submitting with both fields empty first expects the code-required message, before the
        // real but unknown pair is tried.
        tap("lookup_submit")
        waitForText("Enter your confirmation number.")
        type("lookup_code", "ZZZZZZ")
        type("lookup_last_name", "Nobody")
        tap("lookup_submit")
        waitForText("We couldn't find a booking with that confirmation number and last name.")
    }
}
