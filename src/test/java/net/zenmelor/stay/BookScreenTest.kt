/*
 * Books a room through the screens. fillBooking goes from home to rooms, moves the arrival forward
 * by the given number of days, searches, taps Book on room type 1, fills the guest form, and
 * submits. One test expects a saved stay, a view intent, and the stay screen's "Booked!" banner.
 * The other expects the API's email error. The two tests pass different day offsets.
 */
package net.zenmelor.stay

import android.content.Intent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import net.zenmelor.stay.data.SavedStays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookScreenTest : AppTest() {
    private fun fillBooking(days: Int, lastName: String, email: String) {
        tap("home_view_rooms")
        // Each tap moves arrival one day later. RulesTest shows departure being pushed to the day
        // after arrival when arrival reaches it.
        repeat(days) { tap("rooms_arrival_next") }
        tap("rooms_search")
        // rooms_book_1 is the Book button for room type id 1, which exists only if that type is
        // available for the searched dates.
        tap("rooms_book_1")
        type("book_first_name", "Sam")
        type("book_last_name", lastName)
        type("book_email", email)
        type("book_phone", "+44 20 7946 0001")
        tap("book_agree")
        tap("book_card")
        tap("book_submit")
    }

    // A booked room is saved, the card page opens in the browser, and the stay opens with the confirmation.
    @Test
    fun booksAndOpensStay() {
        fillBooking(23, "Rooksby", "sam@example.com")
        // The submit button disappearing is taken as the booking screen having been left.
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("book_submit").fetchSemanticsNodes().isEmpty() }
        val saved = SavedStays.get(ApplicationProvider.getApplicationContext()).stays.value
        assertTrue(saved.any { it.lastName == "Rooksby" })
        // Under Robolectric, nextStartedActivity returns the next intent the activity started.
        // ACTION_VIEW shows a page was asked to open.
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity?.action)
        waitFor(hasTestTag("stay_banner") and hasText("Booked!", substring = true))
    }

    // An email without "@" is refused by the API and shown under the email field.
    @Test
    fun refusedBookingShowsFieldError() {
        fillBooking(25, "Quill", "sam.example.com")
        waitForText("Enter a valid email address.")
    }
}
