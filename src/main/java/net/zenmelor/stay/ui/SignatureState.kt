/*
 * Records a hand-drawn signature as point lists in 0..1 coordinates, kept in Compose snapshot
 * lists so the UI redraws as they change. Drawing goes start, then extend for each move, then end,
 * which moves the unfinished stroke into strokes. all() also returns the unfinished stroke for
 * on-screen drawing, while snapshot() and inkLength() use finished strokes only. The companion
 * renders strokes onto a 600×200 white bitmap, encodes it as PNG, and can wrap the bytes in a data
 * URL.
 */
package net.zenmelor.stay.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import java.io.ByteArrayOutputStream
import kotlin.math.hypot

/**
 * Holds signature strokes in normalized [0,1]² image coordinates, the stroke in
 * progress, and the ink length measured at the nominal export size.
 */
class SignatureState {
    // One inner list per pen stroke, in normalized coordinates.
    val strokes: SnapshotStateList<List<Offset>> = mutableStateListOf()
    /**
     * The stroke being drawn, kept out of strokes until end() copies it in.
     */
    private val current: SnapshotStateList<Offset> = mutableStateListOf()

    /**
     * A stroke still in progress counts as ink, so this is false during the first drag.
     */
    val isBlank: Boolean get() = strokes.isEmpty() && current.isEmpty()

    /**
     * Any unfinished points are dropped rather than saved if end() was not called first.
     */
    fun start(p: Offset) { current.clear(); current.add(p) }
    fun extend(p: Offset) { current.add(p) }
    fun end() {
        // An empty stroke is never stored, and toList copies the points so clearing current leaves
        // the saved stroke intact.
        if (current.isNotEmpty()) strokes.add(current.toList())
        current.clear()
    }

    fun clear() { strokes.clear(); current.clear() }

    fun all(): List<List<Offset>> =
        if (current.isEmpty()) strokes.toList() else strokes.toList() + listOf(current.toList())

    /** Ink length of the finished strokes in nominal 600×200 pixels. */
    fun inkLength(): Float {
        var total = 0.0
        for (stroke in strokes) {
            // Each segment is scaled to pixels before measuring, e.g. (0,0)→(0.1,0.3) gives
            // hypot(60,60) ≈ 84.9, and one-point strokes add 0.
            total += stroke.zipWithNext { a, b ->
                hypot(((b.x - a.x) * EXPORT_W).toDouble(), ((b.y - a.y) * EXPORT_H).toDouble())
            }.sum()
        }
        return total.toFloat()
    }

    fun snapshot(): List<List<Offset>> = strokes.toList()

    companion object {
        const val EXPORT_W = 600
        const val EXPORT_H = 200
        const val MIN_INK = 24f
        // Opaque near-black ink.
        const val INK: Int = 0xFF1B1B1B.toInt()
        const val EXPORT_STROKE = 4.5f

        /** Raw PNG bytes (not base64) at the nominal export size, ink on white. */
        fun encodePng(strokes: List<List<Offset>>): ByteArray {
            val bmp = Bitmap.createBitmap(EXPORT_W, EXPORT_H, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(bmp)
                canvas.drawColor(Color.WHITE)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = INK
                    style = Paint.Style.STROKE
                    strokeWidth = EXPORT_STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                for (stroke in strokes) {
                    // A single point has no segment to draw, so it becomes a round dot of the
                    // stroke width.
                    if (stroke.size == 1) {
                        val p = stroke[0]
                        canvas.drawPoint(p.x * EXPORT_W, p.y * EXPORT_H, paint)
                    } else {
                        val path = Path().apply {
                            moveTo(stroke[0].x * EXPORT_W, stroke[0].y * EXPORT_H)
                            for (i in 1 until stroke.size) {
                                lineTo(stroke[i].x * EXPORT_W, stroke[i].y * EXPORT_H)
                            }
                        }
                        canvas.drawPath(path, paint)
                    }
                }
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                return out.toByteArray()
            } finally {
                // The bitmap is freed even when drawing or compression throws.
                bmp.recycle()
            }
        }

        /** PNG bytes as a base64 data URL. */
        fun dataUrl(png: ByteArray): String =
            "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
    }
}
