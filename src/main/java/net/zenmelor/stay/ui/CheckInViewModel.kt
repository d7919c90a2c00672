package net.zenmelor.stay.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.stay.CheckInOnlineRequest
import net.zenmelor.core.stay.Stay
import net.zenmelor.core.ui.UiState
import net.zenmelor.stay.CheckInRoute
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services

/** Pre-arrival check-in: prefill → capture signature → [CheckInOnlineRequest]. Validates the
 *  signature, ID type, last 4 ID characters and terms acceptance before submitting. */
class CheckInViewModel(
    app: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(app) {

    val token: String = handle.toRoute<CheckInRoute>().token
    private val api = Services.api.forStay(token)
    private val saved = SavedStays.get(app)

    var stay: UiState<Stay> by mutableStateOf(UiState.Loading)
        private set
    /** Set when the API answers Unauthorized for this stay. */
    var gone by mutableStateOf(false)
        private set

    // Core form fields — process-death-safe via SavedText (written + restored through the handle).
    val firstName = SavedText(handle, "first_name")
    val lastName = SavedText(handle, "last_name")
    val phone = SavedText(handle, "phone")
    val address = SavedText(handle, "address")
    val idType = SavedText(handle, "id_type")
    val idLast4 = SavedText(handle, "id_last4")
    val vehicle = SavedText(handle, "vehicle")
    val eta = SavedText(handle, "eta")
    /** Registration-terms acceptance — required; saved in the handle through [updateAgree]. */
    var agree by mutableStateOf(handle.get<Boolean>("agree") ?: false)
        private set

    val signature = SignatureState()

    var submitting by mutableStateOf(false)
        private set
    var errors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var message by mutableStateOf<String?>(null)
        private set

    // Events are hot — Channel so they're delivered even if the collector resubscribes.
    private val _done = Channel<Unit>(Channel.BUFFERED)
    val done: Flow<Unit> = _done.receiveAsFlow()

    init {
        Services.loadProperty()
        load()
    }

    fun updateAgree(v: Boolean) {
        agree = v
        handle["agree"] = v
    }

    fun load() {
        stay = UiState.Loading
        viewModelScope.launch {
            try {
                val s = api.stay()
                prefill(s)
                saved.refresh(token, s)
                stay = UiState.Content(s)
            } catch (e: ApiException) {
                if (e.error is ApiError.Unauthorized) {
                    gone = true
                    saved.markGone(token)
                }
                // Unauthorized still ends in the Error state; gone is set in addition to it.
                stay = UiState.Error(e.error)
            }
        }
    }

    /** Fill empty fields from anything the guest already registered (names, contact, vehicle, ETA)
     *  — once; the guest can always edit. Guarded by a handle flag so a retry (or process-death
     *  restore, where the fields are already non-empty) prefills exactly once. */
    private fun prefill(s: Stay) {
        if (handle.get<Boolean>("prefilled") == true) return
        // Set before the fields are touched, so a later load() or retry never overwrites edits.
        handle["prefilled"] = true
        val g = s.guest
        if (firstName.value.isEmpty()) firstName.value = g.firstName
        if (lastName.value.isEmpty()) lastName.value = g.lastName
        if (phone.value.isEmpty()) phone.value = g.phone ?: ""
        if (address.value.isEmpty()) address.value = g.address ?: ""
        if (idType.value.isEmpty()) idType.value = g.idType ?: ""
        if (vehicle.value.isEmpty()) vehicle.value = g.vehicle ?: ""
        if (eta.value.isEmpty()) eta.value = s.eta ?: ""
    }

    fun clearSignature() {
        signature.clear()
        // Only the signature error is cleared. Other field errors stay until the next submit.
        errors = errors - "signature"
    }

    /** Validate, render the signature to a PNG, submit. [done] emits on success. */
    fun submit() {
        // The flag stays set until the finally block, so repeated taps can't send a second
        // request.
        if (submitting) return
        val local = buildMap {
            // At least 24px of ink — a blank box or a stray tap doesn't count as a signature.
            if (signature.isBlank || signature.inkLength() < SignatureState.MIN_INK) put("signature", "Please sign in the box.")
            if (idLast4.value.length != 4) put("id_last4", "Enter the last 4 characters of your ID.")
            if (idType.value.isBlank()) put("id_type", "Choose your ID type.")
            if (!agree) put("agree", "Please accept the registration terms.")
        }
        message = null
        // Local errors replace any earlier server errors rather than merging with them.
        if (local.isNotEmpty()) { errors = local; return }
        errors = emptyMap()
        submitting = true

        // Copied on the main thread before launching, so clearing or drawing during the upload
        // can't change what gets encoded.
        val strokes = signature.snapshot()
        viewModelScope.launch {
            try {
                // PNG-encode off the main thread.
                val png = withContext(Dispatchers.Default) { SignatureState.encodePng(strokes) }
                Log.d(TAG, "Signature PNG 600x200, ${png.size} bytes")
                val request = CheckInOnlineRequest(
                    firstName = firstName.value.trim(),
                    lastName = lastName.value.trim(),
                    phone = phone.value.trim(),
                    address = address.value.trim(),
                    idType = idType.value,
                    idLast4 = idLast4.value.uppercase(),
                    vehicle = vehicle.value.trim().ifEmpty { null },
                    eta = eta.value.trim().ifEmpty { null },
                    agree = true,
                    signature = SignatureState.dataUrl(png),
                )
                val res = api.checkInOnline(request)
                saved.refresh(token, res.data)
                Services.postStay(token, res.data, res.message)
                // The buffered channel holds the event if no collector is active yet.
                _done.send(Unit)
            } catch (e: ApiException) {
                when (val err = e.error) {
                    is ApiError.Unauthorized -> {
                        gone = true
                        saved.markGone(token)
                        message = "This stay is no longer available. It may have been reset."
                    }
                    is ApiError.Validation -> {
                        // First message per field; messages for keys outside the form surface
                        // as the message banner.
                        val mapped = err.errors.mapNotNull { (k, v) -> v.firstOrNull()?.let { k to it } }.toMap()
                        errors = mapped
                        // A field error is shown inline, so the banner takes the first message
                        // whose key is not a form field. The server's general message is used only
                        // when no field carried a message. Otherwise the banner stays null.
                        message = mapped.filterKeys { it !in FORM_FIELDS }.values.firstOrNull()
                            ?: err.userMessage.takeIf { mapped.isEmpty() }
                    }
                    else -> message = err.userMessage
                }
            } finally {
                // Runs after success and after every failure, reopening the guard at the top of
                // submit.
                submitting = false
            }
        }
    }

    private companion object {
        const val TAG = "RiftStay"
        /**
         * Must list every key this form reports inline. A server key missing from this set is also
         * raised as the banner message.
         */
        val FORM_FIELDS = setOf(
            "first_name",
            "last_name",
            "phone",
            "address",
            "id_type",
            "id_last4",
            "vehicle",
            "eta",
            "agree",
            "signature"
        )
    }
}
