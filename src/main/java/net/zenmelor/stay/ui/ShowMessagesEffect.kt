/*
 * Collects the view model's messages and shows each one, in order, as a snackbar.
 */
package net.zenmelor.stay.ui

import androidx.compose.material3.SnackbarHostState

class ShowMessagesEffect(
    private val vm: HomeViewModel,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        vm.messages.collect(SnackbarCollector(snackbar))
    }
}
