/*
 * Builds the colour-picking screen: a zoomable, pannable photo with a drawn overlay, and below it
 * a results panel for the current reading. PickScreen keeps zoom and pan as remembered state and
 * passes the same state objects to the transform-gesture handler, the tap handler, the
 * graphicsLayer and the overlay canvas, so all of them read one shared transform. When a reading
 * is present, ResultPanel shows the measured colour beside the selected NCS candidate and lets the
 * user switch candidates. The add button then reports that selected index through onAdd.
 * PickScreenHelpers.toContent turns a screen point back into layer-local content coordinates by
 * undoing the centre-pivot zoom and the pan.
 */
package com.valmerel.colorpick.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.graphicsLayer
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.CalibrationResult
import com.valmerel.colorpick.core.Closeness
import com.valmerel.colorpick.core.ColorMath
import com.valmerel.colorpick.core.Reading
import java.util.Locale

@Composable
fun PickScreen(
    photo: Bitmap,
    calibration: CalibrationResult,
    showCorners: Boolean,
    reading: Reading?,
    paletteCount: Int,
    onTap: (Int, Int) -> Unit,
    onAdd: (Int) -> Unit,
    onPalette: () -> Unit,
    onNewPhoto: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on photo, so the Bitmap-to-ImageBitmap conversion runs again only when a different
    // photo object arrives, not on every recomposition.
    val image = remember(photo) { photo.asImageBitmap() }
    // Zoom and pan have no remember keys, so they are not reset when photo, reading or calibration
    // change. They last as long as PickScreen stays in composition.
    val zoomState = remember { mutableFloatStateOf(1f) }
    val panState = remember { mutableStateOf(Offset.Zero) }

    // safeDrawingPadding keeps the header, viewer and buttons clear of system bars and display
    // cutouts.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BackArrowButton(onBack)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.pick_hint), style = MaterialTheme.typography.bodyMedium)
        }

        // Calibration warning when the mean ΔE exceeds CALIBRATION_WARNING_DE.
        if (calibration.meanDeltaE > CALIBRATION_WARNING_DE) {
            // The mean ΔE is passed as a format argument into the warning string resource.
            Text(
                stringResource(R.string.pick_warning_calibration, calibration.meanDeltaE),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        // weight(1f) gives the photo viewer all the height left after the header and the results
        // panel. clipToBounds keeps the zoomed layer from drawing over them.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds().background(Color.Black),
        ) {
            val density = LocalDensity.current
            // Constraints arrive in dp. The fit, the view centre and the gesture handlers all work
            // in pixels, so both sides are converted here.
            val viewW = with(density) { maxWidth.toPx() }
            val viewH = with(density) { maxHeight.toPx() }
            val fit = ImageFit.of(viewW, viewH, photo.width, photo.height)
            // The centre of the viewer in pixels. It is the pivot that the graphicsLayer zoom is
            // taken about, and the tap handler receives it to undo that zoom.
            val center = Offset(viewW / 2f, viewH / 2f)

            // Touch handling sits outside the graphicsLayer.
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(fit) {
                        // pointerInput is keyed on fit, so both gesture coroutines restart
                        // whenever the view size or photo dimensions produce a new fit. The two
                        // separate pointerInput modifiers let transform and tap detection run
                        // independently over the same zoom and pan state.
                        with(DetectTransformGesturesBlock(viewW, viewH, zoomState, panState)) { invoke() }
                    }
                    .pointerInput(fit) {
                        with(DetectTapGesturesBlock(zoomState, panState, fit, photo, onTap, center)) { invoke() }
                    },
            ) {
                // The zoom and pan transform is applied to the image and the overlay together, so
                // overlay marks stay registered with the photo pixels under them.
                Box(Modifier.fillMaxSize().graphicsLayer(GraphicsLayerLambda(zoomState, panState))) {
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                    // Overlay drawn inside the zoomed layer; sizes are divided by zoom
                    // so markers keep a constant on-screen size.
                    Canvas(Modifier.fillMaxSize(), onDraw = OverlayDrawLambda(showCorners, calibration, reading, fit, zoomState))
                }
            }
        }

        // Results panel
        Column(
            Modifier.fillMaxWidth().heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            if (reading != null) {
                // Both values are keyed on reading, so a new reading resets the selection to index
                // 0 and clears the set of added indices.
                var selected by remember(reading) { mutableStateOf(0) }
                var added by remember(reading) { mutableStateOf(setOf<Int>()) }

                ResultPanel(reading, calibration, selected) { selected = it }

                Spacer(Modifier.height(12.dp))
                // After a click, the selected index goes into added. That disables the button and
                // switches its label until another candidate is selected or a new reading arrives.
                // For example, adding index 1 gives added={1}, and selecting 0 re-enables the
                // button. With no matches the button stays disabled, so onAdd never gets an index
                // into an empty list.
                Button(
                    onClick = { onAdd(selected); added = added + selected },
                    enabled = selected !in added && reading.matches.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(if (selected in added) R.string.result_added else R.string.result_add))
                }
            }

            // The new-photo and palette buttons are shown whether or not there is a reading. Each
            // takes half the row width.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = onNewPhoto, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.pick_new_photo))
                }
                OutlinedButton(onClick = onPalette, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.pick_palette, paletteCount))
                }
            }
        }
    }
}

@Composable
private fun ResultPanel(
    reading: Reading,
    result: CalibrationResult,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // This state has no key, so the details section stays open or closed across successive
    // readings.
    var showDetails by remember { mutableStateOf(false) }
    // getOrNull yields null when matches is empty or selected is out of range. In that case only
    // the measured swatch is drawn.
    val best = reading.matches.getOrNull(selected)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Swatch(reading.srgb.argb, Modifier.size(72.dp))
            Text(stringResource(R.string.result_measured), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.width(8.dp))
        if (best != null) {
            // The candidate is stored as Lab and is converted to sRGB only for the on-screen
            // swatch.
            val ncsSrgb = ColorMath.labToSrgb(best.color.lab)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Swatch(ncsSrgb.argb, Modifier.size(72.dp))
                Text("NCS", style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Text(stringResource(R.string.result_nearest), style = MaterialTheme.typography.labelMedium)
                Text(best.color.code, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    closenessText(ColorMath.closeness(best.deltaE00)),
                    color = brandBlue,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    // Tappable nearest candidates; the selected one drives the result.
    if (reading.matches.size > 1) {
        // The strip appears only when there are at least two matches. With a single match, the
        // main column already shows it.
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.result_alternatives), style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(4.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a tile calls onSelect(i), which updates the selected state owned by
            // PickScreen. That redraws the main NCS swatch, the tile borders and the bold row in
            // the details list. Each tile gets an equal share of the row width through weight(1f).
            reading.matches.forEachIndexed { i, m ->
                Column(
                    Modifier.weight(1f)
                        .border(
                            if (i == selected) 2.dp else 0.dp,
                            if (i == selected) brandBlue else Color.Transparent,
                            RoundedCornerShape(8.dp),
                        )
                        .clickable { onSelect(i) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Swatch(ColorMath.labToSrgb(m.color.lab).argb, Modifier.fillMaxWidth().height(36.dp))
                    Text(m.color.code, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }

    TextButton(onClick = { showDetails = !showDetails }) {
        Text((if (showDetails) "▾ " else "▸ ") + stringResource(R.string.result_details))
    }
    if (showDetails) {
        // A monospace style, so the padded fields in the candidate lines below line up in columns.
        val mono = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
        val l = reading.lab
        Text(
            "${stringResource(R.string.details_lab_measured)}: L ${fmt(l.l)}  a ${fmt(l.a)}  b ${fmt(l.b)}",
            style = mono,
        )
        // Candidates with their Lab coordinates and ΔE2000.
        if (reading.matches.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.details_lab_ncs) + " · " + stringResource(R.string.details_delta),
                style = mono, fontWeight = FontWeight.Bold,
            )
            // Fields are padded to fixed widths: the code to 13 characters, L to 5, and a and b to
            // 6 each. For example, a = 12.0 is formatted as "12.0" and padded to "  12.0", so the
            // columns align across rows. The selected candidate's row is drawn bold in brandBlue.
            reading.matches.forEachIndexed { i, m ->
                val line = buildString {
                    append(m.color.code.padEnd(13)) // "S0900-R68G"
                    val lab = m.color.lab
                    append(" L").append(fmt(lab.l).padStart(5))
                    append(" a").append(fmt(lab.a).padStart(6))
                    append(" b").append(fmt(lab.b).padStart(6))
                    append("  ΔE ").append(fmt(m.deltaE00, 2))
                }
                Text(line, style = mono.copy(fontSize = 11.sp), maxLines = 1, color = if (i == selected) brandBlue else Color.Unspecified, fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal)
            }
            Spacer(Modifier.height(4.dp))
        }
        Text("${stringResource(R.string.details_hex)}: ${reading.srgb.hex}", style = mono)
        Text(
            "${stringResource(R.string.details_rgb)}: ${reading.srgb.r}, ${reading.srgb.g}, ${reading.srgb.b}",
            style = mono,
        )
        // This line is added only when the reading's sRGB value is flagged as out of gamut.
        if (!reading.srgb.inGamut) {
            Text(stringResource(R.string.details_out_of_gamut), style = mono)
        }
        // Shows the colour-checker model's label, then the mean and maximum ΔE from calibration,
        // each as a format argument into a string resource.
        Text(stringResource(R.string.details_checker, result.model.label), style = mono)
        Text(
            stringResource(R.string.details_calibration, result.meanDeltaE, result.maxDeltaE),
            style = mono,
        )
    }
}

/**
 * Maps each Closeness level to a string resource. Because the when is exhaustive over the enum,
 * adding a Closeness constant will not compile until a branch is added here.
 */
@Composable
fun closenessText(c: Closeness): String = stringResource(
    when (c) {
        Closeness.IDENTICAL -> R.string.closeness_identical
        Closeness.NEARLY_IDENTICAL -> R.string.closeness_nearly
        Closeness.VERY_SIMILAR -> R.string.closeness_very_similar
        Closeness.SIMILAR -> R.string.closeness_similar
        Closeness.DIFFERENT -> R.string.closeness_different
    }
)

/**
 * Fills the given modifier's area with the ARGB colour in an 8dp rounded shape. It adds a 1dp
 * border of translucent black, which gives light swatches a visible edge.
 */
@Composable
fun Swatch(argb: Int, modifier: Modifier) {
    val shape = RoundedCornerShape(8.dp)
    Box(modifier.background(Color(argb), shape).border(1.dp, Color(0x33000000), shape))
}

/**
 * Locale.ROOT fixes the decimal separator to a dot whatever the device locale. For example,
 * fmt(1.234f, 2) gives "1.23" and fmt(12.0f) gives "12.0".
 */
private fun fmt(v: Float, digits: Int = 1): String =
    "%.${digits}f".format(Locale.ROOT, v)

/**
 * Example: with center (500, 400), pan (100, 0) and zoom 2, screen point (700, 400) maps to (500,
 * 400) + ((700 − 500 − 100) / 2, 0) = (550, 400). Check: 550·2 + 500·(1 − 2) + 100 = 700. A zoom
 * value of 0 would divide by zero.
 */
internal object PickScreenHelpers {
    /**
     * Touch→image mapping. The graphicsLayer transforms content about its CENTER:
     *   scr = local * zoom + center * (1 - zoom) + pan
     * ImageFit maps image→local; this inverts the zoom/pan part so taps agree
     * with pixels on screen at any zoom level.
     */
    fun toContent(center: Offset, panState: MutableState<Offset>, zoomState: MutableFloatState, screen: Offset): Offset =
        center + (screen - center - panState.value) / zoomState.floatValue
}
