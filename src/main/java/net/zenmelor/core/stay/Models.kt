/*
 * Serializable shapes of the hotel API's JSON: the answers (property, room types, availability,
 * stays) and the bodies the app sends. SerialName maps the snake_case keys onto Kotlin names. A
 * property with a default may be missing from the JSON; one without a default must be present or
 * decoding fails, which ApiClient reports as a Server error. Dates, rates and totals stay as the
 * strings the server sends, so nothing here parses them or does arithmetic.
 */
package net.zenmelor.core.stay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; a missing accent, id_types or registration_terms decodes to null or an
 * empty list.
 */
@Serializable
data class Property(
    val name: String,
    val accent: String? = null,
    @SerialName("id_types") val idTypes: List<String> = emptyList(),
    @SerialName("registration_terms") val registrationTerms: String? = null,
)

/**
 * rate is text as sent, and description becomes "" when the key is absent; max_guests must be
 * present.
 */
@Serializable
data class RoomType(
    val id: Long,
    val name: String,
    val description: String = "",
    @SerialName("max_guests") val maxGuests: Int,
    val rate: String,
)

/**
 * The entries in rooms point to room types by id rather than embedding them; nights is taken from
 * the server, not computed from the two dates.
 */
@Serializable
data class Availability(
    val arrival: String,
    val departure: String,
    val nights: Int,
    val rooms: List<RoomAvailability>,
)

/**
 * total is optional text; an absent key gives null.
 */
@Serializable
data class RoomAvailability(
    @SerialName("room_type_id") val roomTypeId: Long,
    val available: Boolean,
    val total: String? = null,
)

/**
 * Only the two names are required; every other detail is nullable and defaults to null.
 */
@Serializable
data class Guest(
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val email: String? = null,
    val phone: String? = null,
    val address: String? = null,
    @SerialName("id_type") val idType: String? = null,
    val vehicle: String? = null,
)

/**
 * With this default, and Stay's payment = Payment(), a stay sent without payment reads as
 * cardOnWeb false.
 */
@Serializable
data class Payment(@SerialName("card_on_web") val cardOnWeb: Boolean = false)

/**
 * roomType and guest are nested objects that must be present; eta, webUrl and key default to null.
 */
@Serializable
data class Stay(
    val code: String,
    val status: String,
    @SerialName("status_label") val statusLabel: String,
    val arrival: String,
    val departure: String,
    val adults: Int,
    val children: Int,
    @SerialName("room_type") val roomType: RoomType,
    val guest: Guest,
    val eta: String? = null,
    val payment: Payment = Payment(),
    @SerialName("web_url") val webUrl: String? = null,
    val key: RoomKey? = null,
)

/**
 * No property has a default, so each is written; a null specialRequests or eta goes out as JSON
 * null because Json keeps explicit nulls unless told otherwise.
 */
@Serializable
data class BookingRequest(
    @SerialName("room_type_id") val roomTypeId: Long,
    @SerialName("check_in") val checkIn: String,
    @SerialName("check_out") val checkOut: String,
    val adults: Int,
    val children: Int,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val email: String,
    val phone: String,
    @SerialName("special_requests") val specialRequests: String?,
    val eta: String?,
    val agree: Boolean,
)

/**
 * idLast4 is a String, so leading zeros such as "0042" are kept exactly.
 */
@Serializable
data class CheckInOnlineRequest(
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val phone: String,
    val address: String,
    @SerialName("id_type") val idType: String,
    @SerialName("id_last4") val idLast4: String,
    val vehicle: String?,
    val eta: String?,
    val agree: Boolean,
    /** A `data:image/png;base64,...` URL. */
    val signature: String,
)

/** The answer to a stay's action: the stay as it now is, and the server's word on it. */
@Serializable
data class StayActionResponse(val data: Stay, val message: String? = null)

/** The answer that hands out a stay's token. */
@Serializable
data class StayTokenResponse(val token: String, val data: Stay, val message: String? = null)
