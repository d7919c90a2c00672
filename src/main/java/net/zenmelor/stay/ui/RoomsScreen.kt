/*
 * Lets a guest pick dates and a guest count, search for rooms, and go on to booking one. The
 * screen builds a RoomsViewModel from the Application and a SavedStateHandle, then collects the
 * arrival, departure, adults and children flows as state. The date rows and steppers send every
 * change back to the view model, and the Search button starts the search. The room-types UiState
 * decides between an error with retry, an empty notice, a list of cards, or a spinner. Each card
 * reads the view model's availability, and when its room is available it builds a BookRoute for
 * onBookRoom.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.LocalDate
import net.zenmelor.core.stay.Availability
import net.zenmelor.core.stay.RoomType
import net.zenmelor.core.ui.ErrorState
import net.zenmelor.core.ui.LoadingState
import net.zenmelor.core.ui.UiState
import net.zenmelor.stay.BookRoute

/** Room types and their availability for the chosen dates and guests. */
@Composable
fun RoomsScreen(onBack: () -> Unit, onBookRoom: (BookRoute) -> Unit) {
    // A factory is needed because RoomsViewModel takes constructor arguments. The initializer
    // reads the Application from the creation extras, and createSavedStateHandle gives this view
    // model its own saved-state handle.
    val vm: RoomsViewModel = viewModel(factory = viewModelFactory {
        initializer {
            RoomsViewModel(
                this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as Application,
                createSavedStateHandle(),
            )
        }
    })
    // The effect is keyed on vm, so it runs once for each view-model instance rather than on every
    // recomposition. It hands the view model today's date.
    LaunchedEffect(vm) { vm.ensureDates(LocalDate.now()) }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each
    // value read here recomposes the screen when it changes.
    val arrival by vm.arrival.collectAsStateWithLifecycle()
    val departure by vm.departure.collectAsStateWithLifecycle()
    val adults by vm.adults.collectAsStateWithLifecycle()
    val children by vm.children.collectAsStateWithLifecycle()

    Scaffold(topBar = { BackTopBar("Rooms", onBack) }) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Dates reach the rows as strings, not LocalDate. dateErrors keyed "arrival" and
            // "departure" put an API refusal under the matching row, and RoomsScreenTest waits for
            // rooms_departure_error.
            DayRow("Arrival", arrival, "rooms_arrival", vm.dateErrors["arrival"], vm::setArrival)
            DayRow("Departure", departure, "rooms_departure", vm.dateErrors["departure"], vm::setDeparture)
            // The steppers send value - 1 or value + 1 without checking limits. The view model
            // clamps them: RulesTest sets adults to 0 and reads back 1, and sets children to 20
            // and reads back 12.
            Stepper("Adults", adults, "rooms_adults", SetAdultsReference(vm)::invoke)
            Stepper("Children", children, "rooms_children", SetChildrenReference(vm)::invoke)
            ErrorText(vm.searchError, Modifier.testTag("rooms_error"))
            // While a search runs, the button is disabled and shows a spinner instead of its
            // label, so it cannot start a second search.
            Button(
                onClick = SearchReference(vm)::invoke,
                enabled = !vm.searching,
                modifier = Modifier.fillMaxWidth().testTag("rooms_search"),
            ) {
                if (vm.searching) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Search")
            }
            // The room list comes from roomTypes, separately from availability. Cards therefore
            // appear before any search, and the totals and Book buttons only appear once
            // availability is set.
            when (val s = vm.roomTypes) {
                is UiState.Error -> ErrorState(s.message, LoadRoomTypesReference(vm)::invoke, Modifier.fillMaxWidth())
                UiState.Empty -> Text("No rooms to show.")
                is UiState.Content -> s.value.forEach { type ->
                    RoomCard(type, vm.availability, adults, children, onBookRoom)
                }
                UiState.Loading -> LoadingState(Modifier.fillMaxWidth())
            }
        }
    }
}

/** A date with previous and next day buttons, and its error below. */
@Composable
private fun DayRow(label: String, value: String?, tag: String, error: String?, onChange: (LocalDate) -> Unit) {
    // If day is null, both buttons do nothing, because their clicks go through day?.let.
    val day = parseDay(value)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: ${value.orEmpty()}", Modifier.weight(1f).testTag(tag))
        OutlinedButton(onClick = { day?.let { onChange(it.minusDays(1)) } }, modifier = Modifier.testTag("${tag}_prev")) {
            Text("\u2212")
        }
        OutlinedButton(onClick = { day?.let { onChange(it.plusDays(1)) } }, modifier = Modifier.testTag("${tag}_next")) {
            Text("+")
        }
    }
    ErrorText(error, Modifier.testTag("${tag}_error"))
}

/**
 * Shows a labelled count with minus and plus buttons tagged tag_minus and tag_plus. Limits are
 * left to onChange.
 */
@Composable
private fun Stepper(label: String, value: Int, tag: String, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: $value", Modifier.weight(1f).testTag(tag))
        OutlinedButton(onClick = { onChange(value - 1) }, modifier = Modifier.testTag("${tag}_minus")) { Text("\u2212") }
        OutlinedButton(onClick = { onChange(value + 1) }, modifier = Modifier.testTag("${tag}_plus")) { Text("+") }
    }
}

/** A room type; after a search, its total and Book button, or that it is not available. */
@Composable
private fun RoomCard(
    type: RoomType,
    availability: Availability?,
    adults: Int,
    children: Int,
    onBookRoom: (BookRoute) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(type.name, fontWeight = FontWeight.SemiBold)
            if (type.description.isNotEmpty()) Text(type.description, style = MaterialTheme.typography.bodyMedium)
            Text("${type.rate} \u00b7 sleeps ${type.maxGuests}", style = MaterialTheme.typography.bodySmall)
            // Before any search, availability is null and the card stops after the rate line.
            val found = availability ?: return@Column
            // The room is matched by roomTypeId. A missing entry, or available being false or
            // null, shows "Not available" and no Book button.
            val room = found.rooms.find { it.roomTypeId == type.id }
            if (room?.available != true) {
                ErrorText("Not available")
                return@Column
            }
            // With nights = 2 and total "€240" this reads "2 nights: €240". With nights = 1 and no
            // total it reads "1 night".
            Text(
                "${found.nights} ${if (found.nights == 1) "night" else "nights"}" + room.total?.let { ": $it" }.orEmpty(),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("rooms_total_${type.id}"),
            )
            // Arrival, departure and nights come from the availability that was searched, not from
            // the date pickers. Adults and children are the current stepper values.
            Button(
                onClick = {
                    onBookRoom(
                        BookRoute(
                            roomTypeId = type.id,
                            roomName = type.name,
                            arrival = found.arrival,
                            departure = found.departure,
                            adults = adults,
                            children = children,
                            nights = found.nights,
                            total = room.total,
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth().testTag("rooms_book_${type.id}"),
            ) { Text("Book") }
        }
    }
}
