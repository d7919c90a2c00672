package net.zenmelor.stay

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsScreenTest : AppTest() {
    // Two nights of a Classic Double (€120 a night) three weeks ahead, then on to booking it.
    @Test
    fun searchShowsTotalAndBooks() {
        tap("home_view_rooms")
        repeat(21) { tap("rooms_arrival_next") }
        tap("rooms_departure_next")
        tap("rooms_search")
        waitForText("€240")
        tap("rooms_book_1")
        waitForTag("book_submit")
    }

    // Departure moved back onto the arrival day: the API refuses it under the departure date.
    @Test
    fun refusedSearchShowsDateError() {
        tap("home_view_rooms")
        tap("rooms_departure_prev")
        tap("rooms_search")
        waitForTag("rooms_departure_error")
        waitForText("The departure date must be after the arrival date.")
    }
}
