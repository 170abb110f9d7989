/*
 * Shows the colours collected in a palette as swatch rows and lets the user remove one, start a
 * new palette, save under a name, export an image or share. The entries come in as a parameter,
 * and every change goes back out through the callbacks. Three pieces of local state decide which
 * dialog is drawn after the main column: the entry waiting to be deleted, the save dialog flag and
 * the new-palette flag. Image export and sharing both build PaletteRow values from the entries and
 * pass them to PaletteExport.render.
 */
package com.valmerel.colorpick.ui

import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.PaletteColor
import com.valmerel.colorpick.core.PaletteExport
import com.valmerel.colorpick.core.PaletteRow
import com.valmerel.colorpick.core.Srgb

/**
 * When paletteName is null there is no subtitle under the heading, and exports use the default
 * title string. nameExists is asked about the name exactly as typed, on every recomposition of the
 * save dialog.
 */
@Composable
fun PaletteScreen(
    entries: List<PaletteColor>,
    paletteName: String?,
    nameExists: (String) -> Boolean,
    onRemove: (Long) -> Unit,
    onSave: (String) -> Unit,
    onNew: () -> Unit,
    onBack: () -> Unit,
) {
    // The context is captured here so the click lambdas below can use it for toasts and
    // PaletteExport calls.
    val context = LocalContext.current
    // These strings are resolved now because stringResource is composable and cannot be called
    // inside the onClick lambdas that show them.
    val paletteTitleDefault = stringResource(R.string.palette_image_title)
    val savedMsg = stringResource(R.string.palette_saved)
    val failedMsg = stringResource(R.string.palette_save_failed)
    // When non-null, this holds the entry whose removal is waiting for confirmation. The dialog
    // below stays open exactly as long as this is set.
    var toDelete by remember { mutableStateOf<PaletteColor?>(null) }
    // This and the next flag are kept as MutableState holders rather than delegated values,
    // because the holders themselves are passed to the action objects that open and close the
    // dialogs.
    val showSave = remember { mutableStateOf(false) }
    val confirmNew = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackArrowButton(onBack)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    stringResource(R.string.palette_title),
                    style = MaterialTheme.typography.titleLarge,
                )
                if (paletteName != null) {
                    Text(
                        paletteName,
                        color = brandBlue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // An empty palette shows only a message, so the New, Save, image and share buttons appear
        // only when there is at least one entry.
        if (entries.isEmpty()) {
            Spacer(Modifier.height(24.dp))
            Text(stringResource(R.string.palette_empty))
        } else {
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.palette_long_press_hint),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The weight lets the list take the remaining height, which keeps both button rows
            // pinned below it.
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Keys are ids, so each entry needs a distinct id; Compose's lazy list
                // throws on duplicate keys. The keys also keep each row's state with its entry
                // when another entry is removed.
                items(entries, key = { it.id }) { e ->
                    PaletteRowItem(e.ncsCode, e.ncs, e.measured, onLongPress = { toDelete = e })
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { confirmNew.value = true },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.palette_new)) }
                Button(onClick = { showSave.value = true }, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.palette_save))
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This local function rebuilds the export rows from the current entries each time
                // a button is clicked. Each row carries the code, the NCS colour, the measured
                // colour and the measured hex.
                fun rows() = entries.map { PaletteRow(it.ncsCode, it.ncs.argb, it.measured.argb, it.measured.hex) }
                // saveToPictures reports success as a Boolean, and that result picks which of the
                // two prepared messages the toast shows.
                OutlinedButton(
                    onClick = {
                        val ok = PaletteExport.saveToPictures(
                            context,
                            PaletteExport.render(paletteName ?: paletteTitleDefault, rows()),
                        )
                        Toast.makeText(context, if (ok) savedMsg else failedMsg, Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.palette_save_named)) }
                // rows() is computed once here and used for both the image and the text. The text
                // has the title on its first line, then one line per entry with the code and
                // measured hex separated by two spaces, so a two-entry palette gives three lines.
                OutlinedButton(
                    onClick = {
                        val r = rows()
                        val text = (paletteName ?: paletteTitleDefault) + "\n" +
                            r.joinToString("\n") { "${it.ncsCode}  ${it.measuredHex}" }
                        PaletteExport.share(context, PaletteExport.render(paletteName ?: paletteTitleDefault, r), text)
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.palette_share)) }
            }
        }
    }
    // Confirming calls onRemove with the entry's id and then clears the state. Cancelling or
    // dismissing only clears it, and the dialog title names the entry's code.
    toDelete?.let { e ->
        LocalizedAlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = { onRemove(e.id); toDelete = null }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.palette_delete_color, e.ncsCode)) },
        )
    }
    // New, Cancel and outside dismissal all go through the action objects, which receive the same
    // confirmNew holder.
    if (confirmNew.value) {
        LocalizedAlertDialog(
            onDismissRequest = DismissConfirmNewAction(confirmNew),
            confirmButton = {
                TextButton(onClick = ConfirmNewAction(onNew, confirmNew)) { Text(stringResource(R.string.palette_new)) }
            },
            dismissButton = {
                TextButton(onClick = DismissConfirmNewAction(confirmNew)) { Text(stringResource(R.string.cancel)) }
            },
            text = { Text(stringResource(R.string.palette_new_confirm)) },
        )
    }
    if (showSave.value) {
        // Because this remember sits inside the if, its state is dropped once the dialog closes.
        // Each opening therefore starts again from the palette's current name, or from empty text.
        val nameState = remember { mutableStateOf(paletteName ?: "") }
        val name by nameState
        // Warn when the entered name belongs to a different, already saved palette
        val overwrites = name.isNotBlank() && name.trim() != paletteName && nameExists(name)
        // This is recomputed from the trimmed name on every recomposition, so it always matches
        // the text in the field when Save is pressed.
        val savedNamed = stringResource(R.string.palette_saved_named, name.trim())
        // The Save button is enabled only for a name that is not blank, so the save action never
        // receives an empty or whitespace-only name.
        LocalizedAlertDialog(
            onDismissRequest = DismissSaveAction(showSave),
            confirmButton = {
                TextButton(
                    onClick = SaveAction(onSave, context, savedNamed, nameState, showSave),
                    enabled = name.isNotBlank(),
                ) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = DismissSaveAction(showSave)) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.palette_save)) },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = NameInputAction(nameState),
                        label = { Text(stringResource(R.string.palette_name_label)) },
                        singleLine = true,
                    )
                    // For example, with paletteName "Kitchen", typing "Kitchen " gives no warning,
                    // because the trimmed text equals the current name. Typing "Bath", when
                    // nameExists says a palette with that name exists, shows the warning.
                    if (overwrites) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            stringResource(R.string.palette_overwrite),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}

/** Una riga: bandella NCS, colore misurato, codice ed esadecimale; pressione lunga = rimuovi. */
@Composable
private fun PaletteRowItem(code: String, ncsSrgb: Srgb, measuredSrgb: Srgb, onLongPress: () -> Unit) {
    // The gesture block is keyed on the code, so its detector restarts when the row is given a
    // different code. The padding comes after pointerInput, so the padded area also responds to
    // long presses.
    Row(
        Modifier.fillMaxWidth()
            .pointerInput(code) { detectTapGestures(onLongPress = { onLongPress() }) }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The NCS reference swatch is wide and the measured swatch narrow, and both are 48dp tall
        // so they read as one band.
        Swatch(ncsSrgb.argb, Modifier.size(width = 72.dp, height = 48.dp))
        Spacer(Modifier.width(6.dp))
        Swatch(measuredSrgb.argb, Modifier.size(width = 28.dp, height = 48.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text("NCS $code", fontWeight = FontWeight.Bold)
            // Only the measured colour's hex is shown. The NCS colour appears only as the left
            // swatch.
            Text(measuredSrgb.hex, style = MaterialTheme.typography.bodySmall)
        }
    }
}
