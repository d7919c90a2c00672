/*
 * Shows each message as a snackbar, suspending until it is dismissed so that messages appear one
 * at a time.
 */
package net.zenmelor.stay.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
