/*
 * Shared Compose pieces: a Material theme built from one brand colour, a parser that turns hex
 * text into a colour with a fallback, and plain error and loading states. parseHexColor accepts
 * exactly six hex digits, with or without "#", so callers can pass raw server text and get the
 * fallback for anything else. RiftTheme chooses the colour of text on primary from the brand's
 * luminance.
 */
package net.zenmelor.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Material 3 light theme with [brand] as its primary colour. */
@Composable
fun RiftTheme(brand: Color, content: @Composable () -> Unit) {
    // luminance runs from 0 to 1. Pure yellow, at about 0.93, gets black text; a dark navy, well
    // under 0.5, gets white.
    val onBrand = if (brand.luminance() > 0.5f) Color.Black else Color.White
    MaterialTheme(colorScheme = lightColorScheme(primary = brand, onPrimary = onBrand), content = content)
}

/**
 * Regex.matches must cover the whole string, so "#FFF", "#FF000000" or digits with other text
 * around them are rejected.
 */
private val HEX = Regex("#?[0-9A-Fa-f]{6}")

/** `#RRGGBB` as an opaque colour, or [fallback] when [hex] is missing or not of that form. */
fun parseHexColor(hex: String?, fallback: Color): Color {
    // Trimming lets " #1a2b3c " through; null and blank text fall to the fallback on the next
    // line.
    val text = hex?.trim()
    if (text == null || !HEX.matches(text)) return fallback
    // OR-ing 0xFF000000 makes the colour fully opaque: "#1A2B3C" becomes 0xFF1A2B3C.
    return Color(0xFF000000 or text.removePrefix("#").toLong(16))
}

/** A failure's message, with a retry button only when [onRetry] is given. */
@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)?, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, textAlign = TextAlign.Center, modifier = Modifier.testTag("error_message"))
        // Without onRetry only the message is shown.
        if (onRetry != null) {
            Button(onClick = onRetry, modifier = Modifier.testTag("error_retry")) { Text("Try again") }
        }
    }
}

@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
