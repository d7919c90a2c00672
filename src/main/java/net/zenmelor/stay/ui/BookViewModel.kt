/*
 * Turns a guest form plus the stay chosen in the navigation route into a booking request and
 * exposes progress, field errors and a banner message as Compose state. On success it stores the
 * booking in saved stays, passes a confirmation text to Services.postStay, then sends a one-off
 * Booked event for the screen to act on. The submitting flag blocks overlapping submits and is
 * cleared whatever the outcome.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.stay.BookingRequest
import net.zenmelor.stay.BookRoute
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services

/**
 * Owns the booking **submission** plus its result. The form ([GuestForm]) is
 * handed in on submit.
 */
class BookViewModel(app: Application, handle: SavedStateHandle) : AndroidViewModel(app) {

    /**
     * Navigation arguments supply the room type, dates and guest counts sent with every booking.
     */
    val route = handle.toRoute<BookRoute>()

    private val saved = SavedStays.get(app)

    var submitting by mutableStateOf(false)
        private set
    var errors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * A buffered channel keeps a Booked sent while the screen isn't collecting, and each event
     * reaches only one collector.
     */
    private val _booked = Channel<Booked>(Channel.BUFFERED)
    val booked = _booked.receiveAsFlow()

    /** POST the booking, record it, and emit [Booked] so the screen can navigate. */
    fun book(form: GuestForm, payByCard: Boolean) {
        // A second tap while a request is in flight is ignored.
        if (submitting) return
        // Checked locally so no request is made; the "agree" key is a form field, so it shows
        // beside the checkbox.
        if (!form.agree) {
            errors = mapOf("agree" to "Please accept the cancellation policy.")
            message = null
            return
        }
        submitting = true
        errors = emptyMap()
        message = null
        viewModelScope.launch {
            try {
                val res = Services.api.book(
                    BookingRequest(
                        roomTypeId = route.roomTypeId,
                        checkIn = route.arrival,
                        checkOut = route.departure,
                        adults = route.adults,
                        children = route.children,
                        firstName = form.firstName.trim(),
                        lastName = form.lastName.trim(),
                        email = form.email.trim(),
                        phone = form.phone.trim(),
                        specialRequests = form.specialRequests.trim().ifEmpty { null },
                        eta = form.eta.trim().ifEmpty { null },
                        agree = true,
                    )
                )
                saved.add(res.token, res.data)
                val confirmation = res.message
                    ?: "You're booked! Your confirmation number is ${res.data.code}."
                Services.postStay(res.token, res.data, confirmation)
                // A browser link is passed on only when card was chosen and the booking allows
                // card payment on the web.
                val openUrl = if (payByCard && res.data.payment.cardOnWeb) res.data.webUrl else null
                _booked.send(Booked(res.token, openUrl))
            } catch (e: ApiException) {
                when (val err = e.error) {
                    is ApiError.Validation -> {
                        // Keeps the first message per key and drops keys with empty lists, e.g.
                        // {"email": ["taken", "bad"], "dates": []} becomes {"email": "taken"}.
                        val map = err.errors.mapNotNull { (k, v) -> v.firstOrNull()?.let { k to it } }.toMap()
                        errors = map
                        // Any key outside FORM_FIELDS becomes the banner; if there are no errors
                        // at all, the general message is used; if all errors are form fields, the
                        // banner stays empty.
                        message = map.filterKeys { it !in FORM_FIELDS }.values.firstOrNull()
                            ?: if (map.isEmpty()) err.userMessage else null
                    }
                    else -> message = err.userMessage
                }
            } finally {
                // Runs on success, API failure or any other exception, so the button is never left
                // disabled.
                submitting = false
            }
        }
    }

    data class Booked(val token: String, val openUrl: String?)

    private companion object {
        // Server error keys that map onto the on-screen fields; the first of any
        // other keys is shown as the message.
        val FORM_FIELDS =
            setOf("first_name", "last_name", "email", "phone", "special_requests", "eta", "agree")
    }
}
