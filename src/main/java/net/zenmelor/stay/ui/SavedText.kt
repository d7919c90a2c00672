package net.zenmelor.stay.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle

/**
 * A String-valued UI property that survives recomposition, rotation and process
 * death. Backed by Compose snapshot state for a fast read, mirrored into the
 * [SavedStateHandle] for persistence.
 */
class SavedText(
    private val handle: SavedStateHandle,
    private val key: String,
    initial: String = "",
) {
    /**
     * A value already saved in the handle wins; initial applies only when the key is absent.
     */
    private val state = mutableStateOf(handle.get<String>(key) ?: initial)

    var value: String
        get() = state.value
        set(v) {
            state.value = v
            // Reads come only from state, so the handle is not read again after construction.
            handle[key] = v
        }
}
