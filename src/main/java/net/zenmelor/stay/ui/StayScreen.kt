/*
 * Shows one saved stay through StayViewModel and offers the actions its status allows. Messages
 * from vm.messages go to a snackbar through StayScreenSnackbarCollector. When vm.gone is set, a
 * notice with "Find my stay" and "Remove from this device" replaces everything else. Otherwise
 * vm.state chooses between an error with retry, pull-to-refresh content, or a spinner. StayDetails
 * lays out the stay and picks buttons by status string. ActionButton links each action to vm.busy
 * and vm.actionErrors through a shared name.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.core.stay.Stay
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.UiState

/** One stay: its details, the server's latest word, and the actions its status allows. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StayScreen(onBack: () -> Unit, onCheckIn: (String) -> Unit, onFindStay: () -> Unit) {
    val vm: StayViewModel = viewModel(factory = viewModelFactory {
        initializer {
            StayViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application,
                createSavedStateHandle(),
            )
        }
    })
    // remember keeps the same SnackbarHostState across recompositions, so queued messages are not
    // lost.
    val snackbar = remember { SnackbarHostState() }
    // The collection runs for as long as this effect stays in composition with the same vm, and is
    // cancelled when it leaves.
    LaunchedEffect(vm) { vm.messages.collect(StayScreenSnackbarCollector(snackbar)) }
    // Both the gone notice and the details use this. It removes the stay through the view model
    // first, then leaves the screen.
    val remove = { vm.remove(); onBack() }

    Scaffold(topBar = { BackTopBar("Your stay", onBack) }, snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        val fill = Modifier.fillMaxSize().padding(padding)
        // A refused ticket wins over whatever was loaded before.
        if (vm.gone) {
            Column(
                fill.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("This stay is no longer available. It may have been reset.", Modifier.testTag("stay_gone"))
                Button(onClick = onFindStay, modifier = Modifier.testTag("stay_find")) { Text("Find my stay") }
                OutlinedButton(onClick = remove, modifier = Modifier.testTag("stay_remove")) { Text("Remove from this device") }
            }
            // Returning from the Scaffold content lambda keeps the state branches below from
            // drawing under the gone notice.
            return@Scaffold
        }
        // The else branch covers Loading and also Empty, so an empty state shows the spinner.
        when (val s = vm.state) {
            is UiState.Error -> ErrorState(s.message, { vm.load() }, fill)
            is UiState.Content -> PullToRefreshBox(
                isRefreshing = vm.refreshing,
                onRefresh = { vm.load(pull = true) },
                modifier = fill.consumeWindowInsets(padding).testTag("stay_refresh"),
            ) {
                // Because the box calls consumeWindowInsets(padding), the inner imePadding and
                // navigationBarsPadding do not pad again for insets the Scaffold padding already
                // covered.
                Column(
                    Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
                        .padding(16.dp).navigationBarsPadding(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) { StayDetails(vm, s.value, onCheckIn, remove) }
            }
            else -> LoadingState(fill)
        }
    }
}

@Composable
private fun StayDetails(vm: StayViewModel, stay: Stay, onCheckIn: (String) -> Unit, remove: () -> Unit) {
    // The banner card shows only while vm.banner is non-null, and Dismiss hands off to
    // vm.dismissBanner.
    vm.banner?.let { banner ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(banner, Modifier.weight(1f).testTag("stay_banner"))
                TextButton(onClick = vm::dismissBanner, modifier = Modifier.testTag("stay_banner_dismiss")) { Text("Dismiss") }
            }
        }
    }
    Text(stay.code, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.testTag("stay_code"))
    Text("${stay.guest.firstName} ${stay.guest.lastName}", fontWeight = FontWeight.SemiBold)
    Text(stay.roomType.name)
    Text("${stay.arrival} to ${stay.departure}", style = MaterialTheme.typography.bodySmall)
    Text(stay.statusLabel, color = MaterialTheme.colorScheme.primary, modifier = Modifier.testTag("stay_status"))
    // Room details appear only once the server sends a key. A key with room 12 and floor 3 reads
    // "Room 12, floor 3", and with no floor it reads "Room 12".
    stay.key?.let { key ->
        Text("Room ${key.room}" + key.floor?.let { ", floor $it" }.orEmpty(), Modifier.testTag("stay_room"))
        key.doorCode?.let { Text("Door code $it", Modifier.testTag("stay_door_code")) }
    }

    // What each status allows follows the server's rules in the API contract.
    if (stay.status == "confirmed") {
        // The stay's token is passed on, and the caller opens check-in with it.
        Button(onClick = { onCheckIn(vm.token) }, modifier = Modifier.fillMaxWidth().testTag("stay_check_in")) {
            Text("Check in online")
        }
    }
    // By status: "confirmed" offers check-in, cancel and request; "checked_in" offers collect,
    // cancel and request; "in_house" offers checkout and request. "checked_out" and "cancelled"
    // offer only removal, as does any other status.
    if (stay.status == "checked_in") ActionButton(vm, "collect", "Collect room key", CollectRoomReference(vm)::invoke)
    if (stay.status == "in_house") ActionButton(vm, "checkout", "Check out", vm::checkOut)
    if (stay.status == "confirmed" || stay.status == "checked_in") {
        ActionButton(vm, "cancel", "Cancel booking", vm::cancel)
    }
    if (stay.status != "checked_out" && stay.status != "cancelled") {
        // The request text lives in the view model's state, so it survives recomposition. The
        // field is capped at 500 characters and is passed no error here; the send error shows
        // through ActionButton instead.
        FormField(vm.requestText.value, { vm.requestText.value = it }, "Request to the front desk",
            "stay_request_text", null, maxLength = 500)
        ActionButton(vm, "request", "Send request", SendRequestReference(vm)::invoke)
    }
    // Removal is offered whatever the status.
    TextButton(onClick = remove, modifier = Modifier.testTag("stay_remove")) { Text("Remove from this device") }
}

/** A button for the action [name], spinning while it runs, with its inline error below. */
@Composable
private fun ActionButton(vm: StayViewModel, name: String, label: String, onClick: () -> Unit) {
    // Buttons are enabled only while no action is busy, so only one action can run at a time. busy
    // holds the running action's name, so only that button spins.
    Button(
        onClick = onClick,
        enabled = vm.busy == null,
        modifier = Modifier.fillMaxWidth().testTag("stay_$name"),
    ) {
        if (vm.busy == name) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(label)
    }
    // Errors are looked up by the same name as the button, so "request" errors show under Send
    // request, tagged stay_request_error.
    ErrorText(vm.actionErrors[name], Modifier.testTag("stay_${name}_error"))
}
