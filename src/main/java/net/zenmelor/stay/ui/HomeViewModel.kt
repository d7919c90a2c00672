/*
 * Backs the home screen by exposing saved stays and running a guarded refresh and demo request in
 * viewModelScope. Both report through buffered channels: ApiException failures become user
 * messages, and a successful demo emits its token on opened. Each channel is read as a flow, so
 * every value reaches only one collector.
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
import net.zenmelor.core.net.ApiException
import net.zenmelor.stay.data.SavedStays
import net.zenmelor.stay.data.Services

/** Home screen state: saved stays, pull-to-refresh and the demo stay flow. */
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    private val saved = SavedStays.get(app)
    val stays = saved.stays

    var demoLoading by mutableStateOf(false); private set
    var refreshing by mutableStateOf(false); private set

    /**
     * Buffered so that messages sent while no screen is collecting wait in the channel instead of
     * suspending the launched job.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    private val _opened = Channel<String>(Channel.BUFFERED)
    val opened = _opened.receiveAsFlow()

    init { Services.loadProperty() }

    fun refresh() {
        // Ignores a second call while a refresh is still running.
        if (refreshing) return
        refreshing = true
        viewModelScope.launch {
            try {
                Services.refreshProperty()
            } catch (e: ApiException) {
                _messages.send(e.error.userMessage)
            } finally {
                // This is reset in finally so that any outcome, including exceptions other than
                // ApiException, unblocks later refreshes.
                refreshing = false
            }
        }
    }

    fun tryDemo() {
        if (demoLoading) return
        demoLoading = true
        viewModelScope.launch {
            try {
                val res = Services.api.demo()
                saved.add(res.token, res.data)
                Services.postStay(res.token, res.data, res.message)
                _opened.send(res.token)
            } catch (e: ApiException) {
                _messages.send(e.error.userMessage)
            } finally {
                demoLoading = false
            }
        }
    }
}
