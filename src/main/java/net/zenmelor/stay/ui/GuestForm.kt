package net.zenmelor.stay.ui

/** Guest details entered in the form. */
data class GuestForm(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val specialRequests: String,
    val eta: String,
    val agree: Boolean,
)
