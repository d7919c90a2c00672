package net.zenmelor.stay.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.zenmelor.core.stay.Stay

/**
 * Process-wide persistence for the stays saved on this device, kept as JSON in shared preferences.
 */
class SavedStays private constructor(context: Context) {
    /**
     * Uses the application context so the process-wide instance never holds an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("stays", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(SavedStay.serializer())
    /**
     * Extra stored fields are ignored when decoding, and every field is written out, defaults
     * included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _stays = MutableStateFlow(read())
    val stays: StateFlow<List<SavedStay>> = _stays.asStateFlow()

    private fun read(): List<SavedStay> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // Unreadable or incompatible JSON falls back to an empty list instead of throwing, and the
        // next write then overwrites what was stored.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    @Synchronized
    private fun write(list: List<SavedStay>) {
        prefs.edit { putString(KEY, json.encodeToString(serializer, list)) }
        _stays.value = list
    }

    fun find(token: String): SavedStay? = _stays.value.find { it.token == token }

    /** Persist a stay at the front, replacing any prior entry with the same token or (case-insensitive) code. */
    @Synchronized
    fun add(token: String, stay: Stay) {
        val entry = stay.toSaved(token)
        // One entry per token and per code, ignoring case; the newest goes first.
        val kept = _stays.value.filterNot { it.token == token || it.code.equals(stay.code, ignoreCase = true) }
        write(listOf(entry) + kept)
    }

    /** Refresh a stay's snapshot, but ignore tokens we don't track. */
    @Synchronized
    fun refresh(token: String, stay: Stay) {
        val current = _stays.value
        if (current.none { it.token == token }) return
        val updated = current.map { if (it.token == token) stay.toSaved(token) else it }
        // Skips the preferences write when the snapshot is unchanged.
        if (updated != current) write(updated)
    }

    /** Mark a stay as gone. No-op unless a tracked entry with this token is not gone yet. */
    @Synchronized
    fun markGone(token: String) {
        val current = _stays.value
        if (current.none { it.token == token && !it.gone }) return
        write(current.map { if (it.token == token) it.copy(gone = true) else it })
    }

    @Synchronized
    fun remove(token: String) = write(_stays.value.filterNot { it.token == token })

    companion object {
        private const val KEY = "stays"

        @Volatile private var instance: SavedStays? = null

        fun get(context: Context): SavedStays =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads cannot each create an instance.
                instance ?: SavedStays(context).also { instance = it }
            }
    }
}

/**
 * Always sets gone to false, so a refresh clears a mark left by markGone.
 */
private fun Stay.toSaved(token: String) = SavedStay(
    token = token, code = code, lastName = guest.lastName, arrival = arrival, departure = departure,
    roomType = roomType.name, status = status, statusLabel = statusLabel, gone = false,
)
