package net.zenmelor.core.stay

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A room key: room, floor and door code. */
@Serializable
data class RoomKey(
    val room: String,
    val floor: String?,
    @SerialName("door_code") val doorCode: String?,
)
