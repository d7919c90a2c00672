/*
 * Drives the online check-in form for a demo stay. openCard creates a demo stay from home, taps
 * check-in, and waits for the prefilled form. One test fills the ID fields, agrees, draws a
 * stroke, submits, and expects "Checked in" with a banner. The other submits unsigned, expects the
 * signature error, and goes back to find the status still "Confirmed".
 */
package net.zenmelor.stay

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckInScreenTest : AppTest() {
    // The card opens prefilled from the stay, is sent, and the stay shows it checked in.
    @Test
    fun checksInOnline() {
        openCard()
        rule.onNodeWithTag("ci_last_name").assertTextContains("Demo")
        tap("ci_id_type")
        // Picks the first entry in the ID-type list.
        tap("ci_id_type_0")
        type("ci_id_last4", "1234")
        tap("ci_agree")
        // The stroke starts 10 px right of the pad's left-centre point and moves through points at
        // 30, 50 and 70 percent of its width and height, all in the pad's own coordinates.
        rule.onNodeWithTag("signature_pad").performScrollTo().performTouchInput {
            down(centerLeft + Offset(10f, 0f))
            listOf(0.3f, 0.5f, 0.7f).forEach { moveTo(Offset(width * it, height * it)) }
            up()
        }
        tap("ci_submit")
        waitForText("You're checked in.")
        rule.onNodeWithTag("stay_status").assertTextEquals("Checked in")
        rule.onNodeWithTag("stay_banner").assertTextContains("You're checked in.", substring = true)
    }

    // An unsigned card is stopped locally and the stay stays unchecked.
    @Test
    fun unsignedCardIsNotSent() {
        openCard()
        tap("ci_submit")
        waitForTag("signature_error")
        rule.onNodeWithTag("signature_error").assertTextEquals("Please sign in the box.")
        rule.onNodeWithTag("back").performClick()
        waitForTag("stay_status")
        rule.onNodeWithTag("stay_status").assertTextEquals("Confirmed")
    }

    private fun openCard() {
        tap("home_demo")
        tap("stay_check_in")
        waitForTag("ci_last_name")
    }
}
