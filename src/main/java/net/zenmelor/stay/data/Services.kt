package net.zenmelor.stay.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.zenmelor.core.net.ApiClient
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.stay.Property
import net.zenmelor.core.stay.Stay
import net.zenmelor.core.stay.StayApi
import net.zenmelor.core.ui.UiState

/**
 * App-scoped services: one API client, the shared, cached [Property] and
 * the stay updates bus.
 */
object Services {
    val api: StayApi by lazy {
        // The system property stay.api.url points the app at another server, such as the stub in stubs/.
        StayApi(ApiClient(baseUrl = System.getProperty("stay.api.url") ?: "https://stay.example/hotel/api/v1"))
    }

    // SupervisorJob: one failed load must not cancel siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _property = MutableStateFlow<UiState<Property>>(UiState.Loading)
    val property: StateFlow<UiState<Property>> = _property.asStateFlow()

    // Single-flight: only one property load runs at a time.
    private var propertyLoading = false

    /** Start loading the property if not already known. Safe to call on every appear. */
    fun loadProperty(force: Boolean = false) {
        // A forced call still returns while a load is running, so it never starts a second load;
        // without force, content already shown is kept as is.
        if (propertyLoading || (!force && _property.value is UiState.Content)) return
        propertyLoading = true
        // A forced reload keeps the current (possibly stale) value on screen
        // instead of flashing the loading state.
        if (_property.value !is UiState.Content) _property.value = UiState.Loading
        scope.launch {
            try {
                _property.value = UiState.Content(api.property())
            } catch (e: ApiException) {
                // Keep the old value visible rather than showing an error on a
                // background refresh failure.
                if (_property.value !is UiState.Content) _property.value = UiState.Error(e.error)
            } finally {
                // Reset in finally so that a failed or cancelled load does not block every later
                // call.
                propertyLoading = false
            }
        }
    }

    /**
     * Suspending refresh. A failure is rethrown when content is already shown;
     * otherwise it is published as an error state.
     */
    suspend fun refreshProperty() {
        try {
            _property.value = UiState.Content(api.property())
        } catch (e: ApiException) {
            // Content already on screen is left untouched and the caller gets the error.
            if (_property.value is UiState.Content) throw e
            _property.value = UiState.Error(e.error)
        }
    }

    // ─── stay updates bus, keyed by token ───────────────
    data class StayUpdate(
        val stay: Stay,
        val message: String?,
        /** monotonic, so the same `stay` can be re-broadcast */
        val seq: Long,
    )

    private val _updates = MutableStateFlow<Map<String, StayUpdate>>(emptyMap())
    val updates: StateFlow<Map<String, StayUpdate>> = _updates.asStateFlow()
    private var seq: Long = 0

    // CAS loop, so a concurrent consumeMessage can't make an update get lost.
    @Synchronized
    fun postStay(token: String, stay: Stay, message: String?) {
        // Under the lock, seq rises by one per post, so the first update carries 1.
        val update = StayUpdate(stay, message, seq + 1)
        seq = update.seq
        while (true) {
            val current = _updates.value
            // Replaces any earlier update for the same token; the map holds only the latest one.
            if (_updates.compareAndSet(current, current + (token to update))) break
        }
    }

    fun consumeMessage(token: String) {
        // clear the message of the token's update, keeping its stay
        while (true) {
            val current = _updates.value
            // A token with no update has no message to clear.
            val note = current[token] ?: return
            // Keeps the old seq, so only the message changes and the stay is not seen as a new
            // broadcast.
            val updated = current + (token to note.copy(message = null))
            if (_updates.compareAndSet(current, updated)) break
        }
    }
}
