/*
 * Checks rules the screens depend on, without any screen. The rules are: the saved-stay list keeps
 * one entry per code and clears the gone flag on refresh; stay updates count up and keep the stay
 * when the message is consumed; the signature pad measures ink and exports PNG; and the room
 * search keeps departure after arrival and clamps guest counts. The tests use the real SavedStays
 * and Services singletons, so each one uses its own codes and tokens.
 */
package net.zenmelor.stay

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import net.zenmelor.core.stay.Guest
import net.zenmelor.core.stay.RoomType
import net.zenmelor.core.stay.Stay
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services
import net.zenmelor.stay.ui.RoomsViewModel
import net.zenmelor.stay.ui.SignatureState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The rules the screens rest on, each checked without the screens. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * status is passed in both the second and third positions, and the stay sleeps 2 adults and 0
     * children in a Classic Double.
     */
    private fun stay(code: String, status: String = "confirmed") = Stay(
        code, status, status, "2030-01-01", "2030-01-03", 2, 0,
        RoomType(1, "Classic Double", maxGuests = 2, rate = "€120 a night"), Guest("Alex", "Demo"),
    )

    @Test
    fun savedStaysKeepOneEntryPerCodeAndClearGoneOnRefresh() {
        val saved = SavedStays.get(app)
        saved.add("t1", stay("RULE01"))
        // The two codes differ only by case. The second add replaces the first, so only token "t2"
        // remains for that code.
        saved.add("t2", stay("rule01"))
        assertEquals(listOf("t2"), saved.stays.value.filter { it.code.equals("RULE01", true) }.map { it.token })
        saved.markGone("t2")
        assertTrue(saved.find("t2")!!.gone)
        // Refreshing a gone entry with fresh data clears gone. Refreshing an unknown token adds
        // nothing.
        saved.refresh("t2", stay("RULE01", "checked_in"))
        assertFalse(saved.find("t2")!!.gone)
        saved.refresh("untracked", stay("RULE02"))
        assertNull(saved.find("untracked"))
    }

    @Test
    fun stayUpdatesCountUpAndConsumingKeepsTheStay() {
        // Each postStay raises seq by one. consumeMessage clears only the message, and the stay
        // stays at the last one posted ("checked_in").
        Services.postStay("u1", stay("RULE03"), "Hello")
        val first = Services.updates.value.getValue("u1")
        Services.postStay("u1", stay("RULE03", "checked_in"), "Again")
        Services.consumeMessage("u1")
        val now = Services.updates.value.getValue("u1")
        assertEquals(first.seq + 1, now.seq)
        assertNull(now.message)
        assertEquals("checked_in", now.stay.status)
    }

    @Test
    fun signatureNeedsInkAndExportsPng() {
        val pad = SignatureState()
        assertTrue(pad.isBlank)
        // A tap that starts and ends without moving leaves zero ink, so the pad gains no length.
        pad.start(Offset(0.5f, 0.5f))
        pad.end()
        assertEquals(0f, pad.inkLength())
        pad.start(Offset(0f, 0f))
        pad.extend(Offset(0.1f, 0.1f))
        pad.end()
        // A stroke from (0, 0) to (0.1, 0.1) is expected to measure 63.25 within 0.01.
        assertEquals(63.25f, pad.inkLength(), 0.01f)
        val png = SignatureState.encodePng(pad.snapshot())
        // The first four bytes are checked against 0x89, 'P', 'N', 'G', the start of the PNG
        // signature. "iVBORw0KGgo" is the base64 form of that signature inside the data URL.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xFF })
        assertTrue(SignatureState.dataUrl(png).startsWith("data:image/png;base64,iVBORw0KGgo"))
    }

    @Test
    fun roomSearchKeepsDepartureAfterArrivalAndClampsGuests() {
        // Built directly with an empty SavedStateHandle, since no screen creates it here.
        val vm = RoomsViewModel(app, SavedStateHandle())
        vm.ensureDates(LocalDate.of(2030, 5, 1))
        // Arrival is moved to May 9. Departure then reads 2030-05-10, the day after. Adults of 0
        // come back as 1, and children of 20 come back as 12.
        vm.setArrival(LocalDate.of(2030, 5, 9))
        assertEquals("2030-05-10", vm.departure.value)
        vm.setAdults(0)
        vm.setChildren(20)
        assertEquals(1, vm.adults.value)
        assertEquals(12, vm.children.value)
    }
}
