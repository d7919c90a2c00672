/*
 * Wraps ApiClient with one method per endpoint, in two layers. StayApi makes the calls that need
 * no token; StayCalls, made by forStay, makes one stay's calls and sends its token as the bearer.
 * GET answers arrive inside a {"data": ...} envelope, which get and stay() unwrap through the
 * private Data class. POST answers decode straight into StayTokenResponse or StayActionResponse,
 * which hold the stay in their own data field. book, lookup and demo return a token that forStay
 * can take.
 */
package net.zenmelor.core.stay

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zenmelor.core.net.ApiClient

/** The `{"data": ...}` envelope of a plain answer. */
@Serializable
private class Data<T>(val data: T)

/** The hotel's API: the property, rooms and bookings, and each stay's own calls through [forStay]. */
class StayApi(private val client: ApiClient) {

    /**
     * Data.serializer(of) builds the envelope for the payload type, so {"data":{"name":"X"}} from
     * /property gives Property(name = "X").
     */
    private suspend fun <T> get(path: String, of: KSerializer<T>): T = client.call("GET", path, Data.serializer(of)).data

    suspend fun property(): Property = get("/property", Property.serializer())

    suspend fun roomTypes(): List<RoomType> = get("/room-types", ListSerializer(RoomType.serializer()))

    /**
     * Only the dates are URL-encoded; the counts are Ints and go in as digits, such as
     * adults=2&children=0.
     */
    suspend fun availability(arrival: String, departure: String, adults: Int, children: Int): Availability =
        get(
            "/availability?arrival=${query(arrival)}&departure=${query(departure)}&adults=$adults&children=$children",
            Availability.serializer(),
        )

    /**
     * The request is encoded with the client's json, so its SerialName keys (room_type_id,
     * check_in, and so on) are the ones sent.
     */
    suspend fun book(request: BookingRequest): StayTokenResponse =
        client.call("POST", "/bookings", StayTokenResponse.serializer(), client.json.encodeToJsonElement(BookingRequest.serializer(), request))

    /**
     * lookup sends {"code": code, "last_name": lastName}; the returned token opens that stay
     * through forStay.
     */
    suspend fun lookup(code: String, lastName: String): StayTokenResponse =
        client.call("POST", "/lookup", StayTokenResponse.serializer(), buildJsonObject {
            put("code", code)
            put("last_name", lastName)
        })

    /**
     * demo sends no body, which ApiClient turns into {}.
     */
    suspend fun demo(): StayTokenResponse = client.call("POST", "/demo", StayTokenResponse.serializer())

    /**
     * No request is made here; a token the server doesn't know shows up only on the first call, as
     * an Unauthorized error.
     */
    fun forStay(token: String) = StayCalls(client, token)

    /**
     * Form encoding in UTF-8: a space becomes +, ":" becomes %3A and non-ASCII text becomes
     * percent-encoded bytes.
     */
    private fun query(value: String) = java.net.URLEncoder.encode(value, "UTF-8")
}

/** The calls of one stay, each carrying its token. */
class StayCalls(private val client: ApiClient, private val token: String) {
    /**
     * The envelope is unwrapped here directly, since get belongs to StayApi and is private there.
     */
    suspend fun stay(): Stay = client.call("GET", "/stay", Data.serializer(Stay.serializer()), token = token).data

    suspend fun checkInOnline(request: CheckInOnlineRequest): StayActionResponse =
        act("/stay/check-in", client.json.encodeToJsonElement(CheckInOnlineRequest.serializer(), request))

    suspend fun collectRoom(): StayActionResponse = act("/stay/collect")

    suspend fun checkOut(): StayActionResponse = act("/stay/checkout")

    suspend fun cancel(): StayActionResponse = act("/stay/cancel")

    suspend fun sendRequest(message: String): StayActionResponse =
        act("/stay/requests", buildJsonObject { put("message", message) })

    /**
     * Every stay action is a POST that carries the token, and a null body is sent as {}.
     */
    private suspend fun act(path: String, body: JsonElement? = null) =
        client.call("POST", path, StayActionResponse.serializer(), body, token)
}
