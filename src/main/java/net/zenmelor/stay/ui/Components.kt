/*
 * Reusable form and frame pieces for the stay screens, plus a signature pad. FormField, AgreeRow
 * and ErrorText hold no state: callers keep the value and pass any error text, which switches a
 * field to its error look. SignaturePad feeds touches into a SignatureState through start, extend
 * and end, and draws whatever state.all() holds. Points are stored as fractions of the pad's size,
 * so a signature scales with the pad's width, and the pad keeps the EXPORT_W to EXPORT_H aspect
 * ratio.
 */
package net.zenmelor.stay.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp

/** Test tags below this node are also its views' resource ids. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.tagsAsIds(): Modifier = semantics { testTagsAsResourceId = true }

/**
 * The back action is a text button tagged "back" rather than an icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { TextButton(onClick = onBack, modifier = Modifier.testTag("back")) { Text("Back") } },
    )
}

/** An outlined single-line field that takes at most [maxLength] characters and shows its error or else its helper text. */
@Composable
fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    error: String?,
    maxLength: Int,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    helperText: String? = null,
) {
    // An edit longer than maxLength is dropped whole, not cut short: pasting 100 characters into
    // an 80-limit field leaves the old value as it was.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= maxLength) onValueChange(it) },
        label = { Text(label) },
        singleLine = true,
        isError = error != null,
        supportingText = (error ?: helperText)?.let { { Text(it) } },
        keyboardOptions = keyboard,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

@Composable
fun AgreeRow(text: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // toggleable on the whole row makes the label clickable too. With onCheckedChange = null the
    // Checkbox takes no clicks of its own, so one tap toggles once.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(text)
    }
}

/** Nothing for a null [text], else the text in the error colour. */
@Composable
fun ErrorText(text: String?, modifier: Modifier = Modifier) {
    if (text != null) Text(text, color = MaterialTheme.colorScheme.error, modifier = modifier)
}

/** A white box that a finger signs in; strokes go to [state] in coordinates normalised to [0,1]. */
@Composable
fun SignaturePad(state: SignatureState, error: Boolean) {
    val shape = RoundedCornerShape(8.dp)
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(SignatureState.EXPORT_W.toFloat() / SignatureState.EXPORT_H)
            .border(if (error) 2.dp else 1.dp, if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline, shape)
            .background(Color.White, shape)
            .testTag("signature_pad")
            .pointerInput(state) {
                // Divides by the pad's size in pixels and clamps, so a finger dragged past the
                // edge pins to it. On a 400×200 pad, (-20, 50) becomes (0, 0.25).
                fun norm(p: Offset) =
                    Offset((p.x / size.width).coerceIn(0f, 1f), (p.y / size.height).coerceIn(0f, 1f))
                // Each gesture is one stroke: it starts at the first down and ends when the last
                // pointer lifts.
                awaitEachGesture {
                    state.start(norm(awaitFirstDown().position))
                    do {
                        val event = awaitPointerEvent()
                        // Every pressed pointer extends the same stroke. Consuming the changes
                        // keeps ancestors that check consumption, such as a scrolling column, from
                        // taking the drag.
                        event.changes.filter { it.pressed }.forEach {
                            state.extend(norm(it.position))
                            it.consume()
                        }
                    } while (event.changes.any { it.pressed })
                    state.end()
                }
            },
    ) {
        val ink = Color(SignatureState.INK)
        for (stroke in state.all()) {
            // Fractions are turned back into pixels at the current size, so a stroke drawn on one
            // pad width redraws correctly at another.
            val points = stroke.map { Offset(it.x * size.width, it.y * size.height) }
            // A tap leaves a one-point stroke, which has no segment to stroke, so it is drawn as a
            // dot.
            if (points.size == 1) {
                drawCircle(ink, radius = 1.5.dp.toPx(), center = points[0])
            } else {
                val path = Path().apply {
                    moveTo(points[0].x, points[0].y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                // Round caps and joins keep the short segments between touch samples looking like
                // one smooth line.
                drawPath(path, ink, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}
