package net.zenmelor.stay.data

import kotlinx.serialization.Serializable

/**
 * A local snapshot of a stay saved on this device.
 */
@Serializable
data class SavedStay(
    val token: String,
    val code: String,
    val lastName: String,
    val arrival: String,
    val departure: String,
    val roomType: String,
    val status: String,
    val statusLabel: String = "",
    /** Set by [SavedStays.markGone]. */
    val gone: Boolean = false,
)
