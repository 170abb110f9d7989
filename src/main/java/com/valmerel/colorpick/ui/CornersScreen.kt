/*
 * Shows a photo fitted into a black box and lets the user drag four corner handles over it. The
 * handles are stored in image pixel coordinates. ImageFit maps each corner to screen space for
 * drawing and hit-testing, and drag deltas are divided by its scale to move a corner back in image
 * space. An effect fills the corner list from initialCorners, and the list is flattened to eight
 * floats for the refine and confirm callbacks. The model buttons only report a choice upward; the
 * selected model and the refine failure flag arrive as parameters.
 */
package com.valmerel.colorpick.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.CheckerModel

/**
 * Lets the user drag the four corner handles of the chart over the photo, pick the checker model,
 * and then refine or confirm the corners.
 */
@Composable
fun CornersScreen(
    photo: Bitmap,
    initialCorners: FloatArray,
    refineFailed: Boolean,
    model: CheckerModel,
    onModelChange: (CheckerModel) -> Unit,
    onRefine: (FloatArray) -> Unit,
    onConfirm: (FloatArray) -> Unit,
    onRetake: () -> Unit,
) {
    // Corners are stored in IMAGE pixel coordinates; drawing maps them to screen.
    val corners = remember { mutableStateListOf<Offset>() }
    // Reruns whenever a new initialCorners array arrives and replaces all four handles, so the
    // array must hold at least eight floats as x,y pairs. For example, [10, 20, ...] puts corner 0
    // at (10, 20). The list stays empty until this runs, which is why drawing and both buttons
    // check for exactly four corners.
    LaunchedEffect(initialCorners) {
        corners.clear()
        for (i in 0 until 4) corners.add(Offset(initialCorners[i * 2], initialCorners[i * 2 + 1]))
    }

    // Converted once per photo, so recomposition does not rebuild the image bitmap.
    val bitmap = remember(photo) { photo.asImageBitmap() }

    // Flattens the corners into x0, y0, x1, y1, ...
    fun cornersCopy(): FloatArray {
        // Even indexes take x and odd indexes take y of corner i / 2, so out[5] holds
        // corners[2].y.
        val out = FloatArray(8)
        for (i in 0 until 8) out[i] = if (i % 2 == 0) corners[i / 2].x else corners[i / 2].y
        return out
    }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.corners_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.corners_which), style = MaterialTheme.typography.bodyMedium)
                // One button per model entry. The current model gets a filled button and every
                // other entry gets an outlined one.
                CheckerModel.entries.forEach { m ->
                    val select = remember(m, onModelChange) { { onModelChange(m) } }
                    if (m == model) Button(onClick = select) { Text(m.label) }
                    else OutlinedButton(onClick = select) { Text(m.label) }
                }
            }
            // The V8 model gets its own hint text; every other model shares the general hint.
            Text(
                text = stringResource(if (model == CheckerModel.V8) R.string.corners_hint_v8 else R.string.corners_hint),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The error line appears only while the caller reports that the last refine failed.
            if (refineFailed) {
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.corners_refine_failed), color = MaterialTheme.colorScheme.error)
            }
        }

        // weight(1f) gives the photo area all height left between the header and the button row.
        // clipToBounds stops handle circles near the edge from drawing over those sections.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .background(Color.Black),
        ) {
            val density = LocalDensity.current
            val canvasWPx = with(density) { maxWidth.toPx() }
            val canvasHPx = with(density) { maxHeight.toPx() }
            // Recomputed whenever the box or photo size changes. It keys both the draw lambda and
            // pointerInput, so both pick up the new mapping.
            val fit = ImageFit.of(canvasWPx, canvasHPx, photo.width, photo.height)

            val handleRadius = with(density) { 14.dp.toPx() }
            // The hit radius is wider than the drawn handle, so a touch near a handle still grabs
            // it.
            val hitRadius = with(density) { 40.dp.toPx() }

            // The lambda reads the corner state during drawing, so a drag redraws the canvas
            // without the lambda being recreated.
            val drawCorners = remember<DrawScope.() -> Unit>(fit, handleRadius) {
                {
                    if (corners.size == 4) {
                        val s = corners.map { fit.toScreen(it.x, it.y) }
                        val path = Path().apply {
                            moveTo(s[0].x, s[0].y); lineTo(s[1].x, s[1].y)
                            lineTo(s[2].x, s[2].y); lineTo(s[3].x, s[3].y); close()
                        }
                        // The outline closes from corner 3 back to corner 0. The edge from corner
                        // 0 to corner 1 is then drawn thicker in yellow, setting it apart from the
                        // other three edges.
                        drawPath(path, color = Color(0xFF00E5FF), style = Stroke(width = 3f))
                        drawLine(Color(0xFFFFEB3B), s[0], s[1], strokeWidth = 6f)
                        s.forEach { p ->
                            drawCircle(Color(0x8800E5FF), handleRadius, p)
                            drawCircle(Color.White, handleRadius, p, style = Stroke(width = 3f))
                        }
                    }
                }
            }

            // Handles line up with the photo only while ImageFit places the image the same way
            // ContentScale.Fit does in this same-sized box.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(fit) {
                        // This index lives in the gesture coroutine, so it restarts at -1 whenever
                        // fit changes.
                        var dragIndex = -1
                        detectDragGestures(
                            onDragStart = { start ->
                                // Grab the nearest handle within hitRadius.
                                dragIndex = -1
                                var best = hitRadius
                                corners.forEachIndexed { i, c ->
                                    val d = (fit.toScreen(c.x, c.y) - start).getDistance()
                                    // The closest handle strictly under hitRadius wins. For
                                    // example, handles 30 px and 25 px from the touch with a 40 px
                                    // radius select the second one. If no handle is close enough,
                                    // the index stays -1 and the drag moves nothing.
                                    if (d < best) { best = d; dragIndex = i }
                                }
                            },
                            onDragEnd = { dragIndex = -1 },
                            onDrag = { change, amount ->
                                if (dragIndex >= 0) {
                                    // Consuming the change keeps other pointer handlers from
                                    // acting on the same drag.
                                    change.consume()
                                    val cur = corners[dragIndex]
                                    // A screen delta is divided by scale, so at scale 0.5 a 10 px
                                    // finger move shifts the corner 20 image pixels. Each
                                    // coordinate is then clamped to stay inside the photo.
                                    corners[dragIndex] = Offset(
                                        (cur.x + amount.x / fit.scale).coerceIn(0f, photo.width - 1f),
                                        (cur.y + amount.y / fit.scale).coerceIn(0f, photo.height - 1f),
                                    )
                                }
                            },
                        )
                    },
                onDraw = drawCorners,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onRetake, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.corners_retake))
            }
            // Keyed only on the callback. cornersCopy reads the state list at click time, so the
            // latest dragged positions are always sent.
            val refine = remember(onRefine) { { if (corners.size == 4) onRefine(cornersCopy()) } }
            OutlinedButton(onClick = refine, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.corners_refine))
            }
            val confirm = remember(onConfirm) { { if (corners.size == 4) onConfirm(cornersCopy()) } }
            Button(onClick = confirm, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.corners_confirm))
            }
        }
    }
}
