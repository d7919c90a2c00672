/*
 * Checks that the confirmation number and last name are filled in, then runs the lookup in
 * viewModelScope. On success it stores the stay in SavedStays, passes it to Services.postStay and
 * emits its token on found. Compose state holds the busy flag and errors for the UI, and server
 * validation errors are mapped back onto the two fields.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services

/** Looks up a reservation by confirmation number and last name. */
class FindStayViewModel(app: Application) : AndroidViewModel(app) {

    private val saved = SavedStays.get(app)

    var searching by mutableStateOf(false)
        private set
    var codeError by mutableStateOf<String?>(null)
        private set
    var lastNameError by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Buffered, so a token sent while no collector is active waits; receiveAsFlow delivers each
     * token to one collector only once.
     */
    private val _found = Channel<String>(Channel.BUFFERED)
    val found = _found.receiveAsFlow()

    fun lookup(code: String, lastName: String) {
        // Ignores repeat taps while a lookup is running.
        if (searching) return
        codeError = if (code.isBlank()) "Enter your confirmation number." else null
        lastNameError = if (lastName.isBlank()) "Enter your last name." else null
        message = null
        if (codeError != null || lastNameError != null) return
        searching = true
        viewModelScope.launch {
            try {
                // The code is trimmed and uppercased; the last name is only trimmed.
                val response = Services.api
                    .lookup(code.trim().uppercase(), lastName.trim())
                saved.add(response.token, response.data)
                Services.postStay(response.token, response.data, null)
                _found.send(response.token)
            } catch (e: ApiException) {
                val err = e.error
                if (err is ApiError.Validation) {
                    codeError = err.fieldError("code")
                    lastNameError = err.fieldError("last_name")
                    // Shows the general message only when neither field got its own error.
                    if (codeError == null && lastNameError == null) message = err.userMessage
                } else {
                    message = err.userMessage
                }
            } finally {
                // Runs after success or any exception, so the busy flag always clears.
                searching = false
            }
        }
    }
}
