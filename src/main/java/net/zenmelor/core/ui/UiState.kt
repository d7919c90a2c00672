/*
 * The four states a screen renders for loaded data: loading, empty, content, or an ApiError whose
 * userMessage is the text shown. valueOrNull gives the value only in Content.
 */
package net.zenmelor.core.ui

import net.zenmelor.core.net.ApiError

/** What a screen shows of something that loads. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data object Empty : UiState<Nothing>
    data class Content<T>(val value: T) : UiState<T>
    data class Error(val error: ApiError) : UiState<Nothing> {
        val message: String get() = error.userMessage
    }
}

val <T> UiState<T>.valueOrNull: T? get() = (this as? UiState.Content)?.value
