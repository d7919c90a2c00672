/*
 * Start screen. It shows the property's name from Services.property and the stays saved on the
 * device from vm.stays, with buttons for the rooms, for finding a stay and for a demo stay. Two
 * effects keyed on vm start once for each ViewModel: one is given onOpenStay, the other the
 * snackbar host. Pull-to-refresh and the demo button call the invoke of RefreshReference and
 * TryDemoReference objects wrapping vm. Each saved stay's card passes that stay's token to
 * onOpenStay.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import net.zenmelor.core.ui.valueOrNull
import net.zenmelor.stay.data.SavedStay
import net.zenmelor.stay.data.Services

/** Start screen: the hotel, the stays saved on this device, and the ways in. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onViewRooms: () -> Unit, onFindYourStay: () -> Unit, onOpenStay: (String) -> Unit) {
    // The factory reads the Application from the creation extras' APPLICATION_KEY.
    val vm: HomeViewModel = viewModel(factory = viewModelFactory {
        initializer { HomeViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application) }
    })
    val snackbar = remember { SnackbarHostState() }
    // The effect object is built and then invoked inside the coroutine; because the key is vm
    // alone, the running effect keeps the onOpenStay it started with.
    LaunchedEffect(vm) { OpenedEffect(vm, onOpenStay)() }
    LaunchedEffect(vm) { ShowMessagesEffect(vm, snackbar)() }
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // from the flow's current value.
    val property by Services.property.collectAsStateWithLifecycle()
    val stays by vm.stays.collectAsStateWithLifecycle()

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = RefreshReference(vm)::invoke,
            modifier = Modifier.fillMaxSize().padding(pad).testTag("home_refresh"),
        ) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title is "Welcome" unless the property state is Content, so it reads
                // "Welcome" while loading or after a failure.
                Text(
                    property.valueOrNull?.name ?: "Welcome",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.testTag("home_title"),
                )
                Button(onClick = onViewRooms, modifier = Modifier.fillMaxWidth().testTag("home_view_rooms")) {
                    Text("View rooms")
                }
                OutlinedButton(onClick = onFindYourStay, modifier = Modifier.fillMaxWidth().testTag("home_find_stay")) {
                    Text("Find my stay")
                }
                // Disabled while the demo loads, with a spinner in place of the label, so one tap
                // asks for one demo stay.
                OutlinedButton(
                    onClick = TryDemoReference(vm)::invoke,
                    enabled = !vm.demoLoading,
                    modifier = Modifier.fillMaxWidth().testTag("home_demo"),
                ) {
                    if (vm.demoLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("Try a demo stay")
                }
                // The heading appears only when stays exist; with none saved, the screen shows
                // just the title and the buttons.
                if (stays.isNotEmpty()) {
                    Text("Your stays", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
                // Inside the card's lambda, it still means the stay from forEach, because the
                // card's callback takes no parameter.
                stays.forEach { SavedStayCard(it) { onOpenStay(it.token) } }
            }
        }
    }
}

@Composable
private fun SavedStayCard(stay: SavedStay, onOpen: () -> Unit) {
    // The tag includes the stay's code, so each card can be found by it; two saved stays with the
    // same code would share a tag.
    Card(onClick = onOpen, modifier = Modifier.fillMaxWidth().testTag("home_stay_${stay.code}")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stay.code, fontWeight = FontWeight.SemiBold)
            Text(stay.roomType)
            Text("${stay.arrival} to ${stay.departure}", style = MaterialTheme.typography.bodySmall)
            // A stay marked gone keeps its card and stays clickable, but shows the error text
            // instead of its status.
            if (stay.gone) {
                ErrorText("No longer available")
            } else {
                Text(stay.statusLabel, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
