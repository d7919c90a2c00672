package net.zenmelor.stay.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Shows each emitted message as a snackbar.
internal class StayScreenSnackbarCollector(private val snackbar: SnackbarHostState) :
    FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so each later message waits its turn.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
