package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.stay.Stay
import net.zenmelor.core.stay.StayActionResponse
import net.zenmelor.core.ui.UiState
import net.zenmelor.stay.StayRoute
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services

/**
 * One stay's screen state, keyed by the ticket on the route.
 *
 * Snapshots come from [load], from the actions, and from live updates in
 * [Services.updates]; each one is applied through [show]. An
 * [ApiError.Unauthorized] answer marks the stay as [gone].
 */
class StayViewModel(
    app: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(app) {

    /** The ticket, taken from the route. */
    val token: String = handle.toRoute<StayRoute>().token

    private val api = Services.api.forStay(token)
    private val saved = SavedStays.get(app)

    var state by mutableStateOf<UiState<Stay>>(UiState.Loading)
        private set

    var refreshing by mutableStateOf(false)
        private set

    /**
     * The ticket is no longer accepted for this stay. Seeded from the local
     * record.
     */
    var gone by mutableStateOf(saved.find(token)?.gone == true)
        private set

    /** Newest stay message, shown as a banner; kept in the saved state. */
    var banner by mutableStateOf(handle.get<String>(BANNER))
        private set

    /** Which action is in flight, by name; only one runs at a time. */
    var busy by mutableStateOf<String?>(null)
        internal set

    /** Inline error under each action, by the same name. */
    var actionErrors by mutableStateOf<Map<String, String>>(emptyMap())
        internal set

    // ---- the request form ---------------------------------------------------

    val requestText = SavedText(handle, "request")

    /**
     * Notices sent while nothing collects wait in the buffer; each one reaches a single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)

    /** One-off notices: the things a snackbar is for. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Highest update sequence applied. */
    private var lastSeq = 0L

    init {
        viewModelScope.launch {
            Services.updates.collect { packets ->
                val update = packets[token] ?: return@collect
                // Updates with a sequence at or below the last applied one are dropped, so a
                // repeated or out-of-order packet never overwrites a newer snapshot.
                if (update.seq <= lastSeq) return@collect

                lastSeq = update.seq

                show(update.stay)

                update.message?.let {
                    showBanner(it)
                    // The message is consumed only after the banner and saved state hold it, so it
                    // is not shown again on the next packet.
                    Services.consumeMessage(token)
                }
            }
        }

        load()
    }

    /** Applies a fresh snapshot, wherever it came from. */
    internal fun show(stay: Stay) {
        state = UiState.Content(stay)
        // Any successful snapshot proves the ticket still works, so an earlier gone mark is
        // lifted.
        gone = false
        saved.refresh(token, stay)
    }

    internal fun showBanner(text: String?) {
        banner = text
        // Written to the saved state too, so the banner survives process recreation.
        handle[BANNER] = text
    }

    fun dismissBanner() = showBanner(null)

    internal fun markGone() {
        gone = true
        saved.markGone(token)
    }

    // ---- loading -----------------------------------------------------------

    /**
     * @param pull The user asked; show the indicator instead of the shell.
     */
    fun load(pull: Boolean = false) {
        val hasContent = state is UiState.Content

        // A pull keeps current content and shows the indicator; a plain reload only shows the
        // shell when nothing is on screen yet.
        if (pull) refreshing = true else if (!hasContent) state = UiState.Loading

        viewModelScope.launch {
            try {
                show(api.stay())
            } catch (e: ApiException) {
                // An unauthorized answer means the ticket no longer opens this stay.
                when (e.error) {
                    is ApiError.Unauthorized -> markGone()
                    else -> if (state is UiState.Content) {
                        // Keep what we had on screen and report the failure
                        // as a one-off notice instead.
                        _messages.send(e.error.userMessage)
                    } else {
                        state = UiState.Error(e.error)
                    }
                }
            } finally {
                // Reset even on failure, and harmless when this was not a pull.
                refreshing = false
            }
        }
    }

    // ---- the remembered-stay list -----------------------------------------

    fun remove() = saved.remove(token)

    // ---- actions -------------------------------------------------------------

    /**
     * Runs one action under [name], adopting whatever snapshot comes back.
     *
     * @param onDone Runs only on success — used to clear a form it fed.
     */
    private fun act(
        name: String,
        call: suspend () -> StayActionResponse,
        onDone: () -> Unit = {},
    ) {
        // A second action while one is in flight is ignored silently; it does not queue or report
        // an error.
        if (busy != null) return

        busy = name
        // A retry clears this action's old inline error first; other actions' errors stay.
        actionErrors = actionErrors - name

        viewModelScope.launch {
            try {
                val response = call()
                show(response.data)
                showBanner(response.message)
                onDone()
            } catch (e: ApiException) {
                // For a validation error, the first field error in the order reservation, room,
                // balance, message is shown; otherwise the error's user message.
                when (e.error) {
                    is ApiError.Unauthorized -> markGone()
                    else -> actionErrors = actionErrors + (name to (
                        (e.error as? ApiError.Validation)?.fieldError("reservation")
                            ?: (e.error as? ApiError.Validation)?.fieldError("room")
                            ?: (e.error as? ApiError.Validation)?.fieldError("balance")
                            ?: (e.error as? ApiError.Validation)?.fieldError("message")
                            ?: e.error.userMessage
                        ))
                }
            } finally {
                // Cleared in finally so a failed call never leaves every action blocked.
                busy = null
            }
        }
    }

    fun collectRoom() = act("collect", api::collectRoom)

    fun checkOut() = act("checkout", api::checkOut)

    fun cancel() = act("cancel", api::cancel)

    fun sendRequest() {
        val message = requestText.value.trim()
        // A blank or whitespace-only message never reaches the server.
        if (message.isEmpty()) {
            actionErrors = actionErrors + ("request" to "Write a message first.")
            return
        }

        // The form is cleared only after the request succeeds, so a failed send keeps the text.
        act("request", { api.sendRequest(message) }, onDone = { requestText.value = "" })
    }

    private companion object {
        const val BANNER = "banner"
    }
}
