/*
 * Holds the room search screen's state. Arrival, departure and guest counts are stored in the
 * SavedStateHandle and read back as StateFlows, while room types, the availability result, the
 * searching flag and errors are Compose state. Construction starts the room-type load and repeats
 * a search if the handle records that one had run. Each set method writes the handle and then
 * clears the result and errors, so a shown result always matches the stored parameters. search
 * keeps at most one job running by cancelling the previous one, and parseDay turns a stored date
 * string into a LocalDate or null.
 */
package net.zenmelor.stay.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.zenmelor.core.net.ApiError
import net.zenmelor.core.net.ApiException
import net.zenmelor.core.stay.Availability
import net.zenmelor.core.stay.RoomType
import net.zenmelor.core.ui.UiState
import net.zenmelor.stay.data.Services

/**
 * Availability search. All search inputs live in the SavedStateHandle so they
 * survive rotation and process death.
 */
class RoomsViewModel(
    app: Application,
    private val handle: SavedStateHandle,
) : AndroidViewModel(app) {

    // Persisted search parameters.
    val arrival: StateFlow<String?> = handle.getStateFlow(ARRIVAL, null)
    val departure: StateFlow<String?> = handle.getStateFlow(DEPARTURE, null)
    /**
     * The defaults of 2 adults and 0 children apply only when the handle has no value under the
     * key.
     */
    val adults: StateFlow<Int> = handle.getStateFlow(ADULTS, 2)
    val children: StateFlow<Int> = handle.getStateFlow(CHILDREN, 0)

    /**
     * Starts as Loading; loadRoomTypes moves it to Empty, Content or Error.
     */
    var roomTypes: UiState<List<RoomType>> by mutableStateOf(UiState.Loading)
        private set

    /**
     * Stays null until a search succeeds, and is reset by any parameter change or failed search.
     */
    var availability: Availability? by mutableStateOf(null)
        private set

    var searching by mutableStateOf(false)
        private set

    /** API-reported per-field date errors (arrival / departure). */
    var dateErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Non-field search failure. */
    var searchError by mutableStateOf<String?>(null)
        private set

    /**
     * The running search, kept so the next search or a parameter change can cancel it.
     */
    private var searchJob: Job? = null

    init {
        loadRoomTypes()
        // Re-run the last search after process death.
        if (handle.get<Boolean>(SEARCHED) == true) search()
    }

    fun loadRoomTypes() {
        // Resetting to Loading first makes a repeated call show progress while the new request
        // runs.
        roomTypes = UiState.Loading
        viewModelScope.launch {
            roomTypes = try {
                // An empty list becomes Empty rather than Content with no items.
                Services.api.roomTypes().let { if (it.isEmpty()) UiState.Empty else UiState.Content(it) }
            } catch (e: ApiException) {
                UiState.Error(e.error)
            }
        }
    }

    /** Seed today -> tomorrow when no stay has been chosen yet. */
    fun ensureDates(today: LocalDate) {
        // Each date is seeded only while null, so a date the user already chose is kept.
        if (arrival.value == null) handle[ARRIVAL] = today.toString()
        if (departure.value == null) handle[DEPARTURE] = today.plusDays(1).toString()
    }

    fun setArrival(day: LocalDate) {
        handle[ARRIVAL] = day.toString()
        val dep = parseDay(departure.value)
        // Keeps departure after arrival: a missing, unparsable or not-later departure becomes the
        // next day, e.g. arrival moved to day 5 with departure on day 4 gives departure on day 6.
        if (dep == null || !dep.isAfter(day)) handle[DEPARTURE] = day.plusDays(1).toString()
        paramsChanged()
    }

    fun setDeparture(day: LocalDate) {
        handle[DEPARTURE] = day.toString()
        paramsChanged()
    }

    fun setAdults(n: Int) {
        // Clamped to 1..12, so 0 becomes 1 and 15 becomes 12.
        handle[ADULTS] = n.coerceIn(1, 12)
        paramsChanged()
    }

    fun setChildren(n: Int) {
        // Zero is allowed here; anything above 12 becomes 12.
        handle[CHILDREN] = n.coerceIn(0, 12)
        paramsChanged()
    }

    /** A changed parameter invalidates any previous result / errors. */
    private fun paramsChanged() {
        // A cancelled job's finally sees isActive false and skips clearing searching, so it is
        // cleared on the next line.
        searchJob?.cancel()
        searching = false
        availability = null
        dateErrors = emptyMap()
        searchError = null
        // False here stops init from rerunning a search after process death.
        handle[SEARCHED] = false
    }

    /** Runs the availability search for the stored parameters. Cancellable. */
    fun search() {
        // Returns without searching while either date is unset, e.g. before ensureDates has run.
        val a = arrival.value ?: return
        val d = departure.value ?: return
        searchJob?.cancel()
        searching = true
        dateErrors = emptyMap()
        searchError = null
        // Saved before launching, so a process death mid-search reruns the search in init.
        handle[SEARCHED] = true
        searchJob = viewModelScope.launch {
            try {
                // Dates were captured before launch; guest counts are read when the coroutine
                // runs.
                availability = Services.api.availability(a, d, adults.value, children.value)
            } catch (e: ApiException) {
                availability = null
                val error = e.error
                if (error is ApiError.Validation) {
                    // Keeps only the arrival and departure field errors, as a map from field name
                    // to message.
                    dateErrors = listOf("arrival", "departure").mapNotNull { f ->
                        error.fieldError(f)?.let { f to it }
                    }.toMap()
                    // A validation error naming neither date falls back to its general message.
                    if (dateErrors.isEmpty()) searchError = error.userMessage
                } else {
                    searchError = error.userMessage
                }
            } finally {
                // A search cancelled by a newer one leaves searching to that search.
                if (isActive) searching = false
            }
        }
    }

    /**
     * Keys in the SavedStateHandle; renaming one loses values saved under the old key.
     */
    private companion object {
        const val ARRIVAL = "arrival"
        const val DEPARTURE = "departure"
        const val ADULTS = "adults"
        const val CHILDREN = "children"
        const val SEARCHED = "searched"
    }
}

/** An ISO date (`2026-12-24`), or null when [value] is missing or not a date. */
internal fun parseDay(value: String?): LocalDate? =
    value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
