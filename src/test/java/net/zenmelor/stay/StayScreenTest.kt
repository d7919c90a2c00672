/*
 * Drives the stay screen for demo stays created through Services.api. open saves a token and stay
 * in SavedStays, then taps that stay's row on the home screen. One test checks in through the API
 * first, then collects the key, sends a request, and checks out. Another cancels a demo stay. A
 * third saves a real stay under a bogus token to reach the gone notice and removes it.
 */
package net.zenmelor.stay

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import net.zenmelor.core.stay.CheckInOnlineRequest
import net.zenmelor.core.stay.Stay
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StayScreenTest : AppTest() {
    // A stay checked in online: collect the key, send a request (a blank one is refused), check out.
    @Test
    fun collectsRequestsAndChecksOut() {
        val demo = runBlocking { Services.api.demo() }
        val calls = Services.api.forStay(demo.token)
        // Checking in through the API first means the stay opens as checked in, so "Collect room
        // key" is offered.
        runBlocking { calls.checkInOnline(CheckInOnlineRequest("Alex", "Demo", "", "", "Passport", "1234", null, null, true, "data:image/png;base64,AAAA")) }
        open(demo.token, demo.data)
        tap("stay_collect")
        waitForTag("stay_door_code")
        // The key is read back from the API so the room and door code on screen can be compared
        // with what the server holds.
        val key = runBlocking { calls.stay().key!! }
        rule.onNodeWithTag("stay_room").assertTextContains("Room ${key.room}", substring = true)
        rule.onNodeWithTag("stay_door_code").assertTextContains(key.doorCode!!, substring = true)
        // Sending with the field still empty expects "Write a message first." under the request
        // button.
        tap("stay_request")
        waitForText("Write a message first.")
        type("stay_request_text", "Extra pillows, please")
        tap("stay_request")
        waitFor(hasTestTag("stay_banner") and hasText("Your request was sent to the front desk."))
        tap("stay_checkout")
        waitForStatus("Checked out")
    }

    // A demo stay is cancelled and no longer offers cancelling.
    @Test
    fun cancels() {
        tap("home_demo")
        tap("stay_cancel")
        waitForStatus("Cancelled")
        rule.onNodeWithTag("stay_cancel").assertDoesNotExist()
    }

    // A saved stay whose token the server refuses shows as gone, and can be removed.
    @Test
    fun refusedTokenShowsGone() {
        val stay = runBlocking { Services.api.demo().data }
        // The home row shows from the saved data, but the server refuses the token, so the screen
        // shows the gone notice.
        open("bogus-token", stay)
        waitForTag("stay_gone")
        rule.onNodeWithTag("stay_find").assertIsDisplayed()
        // Removing goes back home, where the stay's row must no longer exist.
        rule.onNodeWithTag("stay_remove").performClick()
        waitForTag("home_demo")
        rule.onNodeWithTag("home_stay_${stay.code}").assertDoesNotExist()
    }

    private fun open(token: String, stay: Stay) {
        SavedStays.get(rule.activity).add(token, stay)
        tap("home_stay_${stay.code}")
    }

    /**
     * Both the tag and the text must be on the same node, so any other text does not count.
     */
    private fun waitForStatus(label: String) = waitFor(hasTestTag("stay_status") and hasText(label))
}
