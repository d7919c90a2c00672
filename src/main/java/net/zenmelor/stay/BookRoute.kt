/*
 * Serializable value carrying a room type's booking details: stay dates, guest counts, nights and
 * an optional total.
 */
package net.zenmelor.stay

import kotlinx.serialization.Serializable

@Serializable
data class BookRoute(
    val roomTypeId: Long,
    val roomName: String,
    val arrival: String,
    val departure: String,
    val adults: Int,
    val children: Int,
    val nights: Int,
    val total: String?,
)
