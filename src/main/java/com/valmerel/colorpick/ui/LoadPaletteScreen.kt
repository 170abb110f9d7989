/*
 * Shows the caller's saved palettes as a scrolling list and reports user intent back through
 * callbacks rather than changing any data itself. A tap passes the palette's name to onLoad right
 * away. A long press only stores that palette in local state, which brings up a confirmation
 * dialog; confirming calls onDelete with the name. The palette name is both the list key and the
 * identifier sent to the callbacks, so names are expected to be unique.
 */
package com.valmerel.colorpick.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.SavedPaletteInfo
import java.text.DateFormat
import java.util.Date

/**
 * List of saved palettes. Tap → load; long-press → delete
 * (asked first). Shows name, color count and save date.
 */
@Composable
fun LoadPaletteScreen(
    palettes: List<SavedPaletteInfo>,
    onLoad: (String) -> Unit,
    onDelete: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Holds the palette waiting for delete confirmation; null means no dialog is shown, and every
    // dialog button sets it back to null.
    var toDelete by remember { mutableStateOf<SavedPaletteInfo?>(null) }
    // Remembered so one formatter, using the default locale's short date and time styles, is
    // reused across recompositions instead of being rebuilt for every row.
    val dateFormat = remember {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackArrowButton(onClick = onBack)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.load_title), style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))

        // An empty list shows only this message, without the hint or the list.
        if (palettes.isEmpty()) {
            Text(stringResource(R.string.load_empty))
        } else {
            Text(
                stringResource(R.string.load_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.secondary,
            )
            LazyColumn(Modifier.fillMaxWidth()) {
                // Keying rows by name keeps each row's state tied to its palette when entries are
                // added or removed; LazyColumn rejects duplicate keys, so two palettes with the
                // same name cannot both be listed.
                items(palettes, key = { it.name }) { info ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .pointerInput(info.name) {
                                // The pointerInput block is keyed on the name, so the detector
                                // restarts and captures the current info when a row is reused for
                                // another palette.
                                detectTapGestures(
                                    onTap = { onLoad(info.name) },
                                    onLongPress = { toDelete = info },
                                )
                            }
                            .padding(vertical = 12.dp),
                    ) {
                        Text(info.name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // savedAt is passed to Date, so it is read as epoch milliseconds; the
                        // count text and the formatted time are joined with a middle dot.
                        Text(
                            stringResource(
                                R.string.palette_colors_count, info.count
                            ) + " · " + dateFormat.format(Date(info.savedAt)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    // The dialog uses the info captured at long-press time, so onDelete receives that palette's
    // name even if the list changes while the dialog is open.
    toDelete?.let { info ->
        LocalizedAlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(info.name)
                    toDelete = null
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            text = { Text(stringResource(R.string.load_delete, info.name)) },
        )
    }
}
