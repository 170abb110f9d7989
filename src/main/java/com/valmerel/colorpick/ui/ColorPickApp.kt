/*
 * Builds the app's Compose UI: it wraps everything in a language-aware localization layer and a
 * Material theme, routes to one screen at a time from the view model's state, and draws the home
 * and processing screens. State flows one way: AppViewModel.state is collected as Compose state,
 * and ColorPickAppContent passes its fields to each screen. User actions flow back to the model
 * through callback wrappers or method references. The home screen holds back its action buttons
 * until the state reports that data is ready.
 */
package com.valmerel.colorpick.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.QuickGuide

/**
 * Opaque ARGB colour that serves as the theme's primary colour and as the accent for home screen
 * titles and step badges.
 */
val brandBlue = Color(0xFF0064A6)

/**
 * Light scheme with a few roles overridden; every other role keeps the lightColorScheme default.
 */
private val ColorPickColors = lightColorScheme(
    primary = brandBlue,
    onPrimary = Color.White,
    secondary = Color(0xFF37474F),
    background = Color(0xFFF7F7F5),
    surface = Color.White,
)

/**
 * Root composable; the default viewModel() returns the instance scoped to the nearest
 * ViewModelStoreOwner, so it survives recomposition and configuration changes.
 */
@Composable
fun ColorPickApp(model: AppViewModel = viewModel()) {
    // Each new value emitted by the state flow triggers recomposition of everything below.
    val state by model.state.collectAsState()
    // Localization wraps the theme and content so that every stringResource call below resolves in
    // state.language, and a language change recomposes the whole tree.
    LocalizedContent(state.language) { MaterialTheme(colorScheme = ColorPickColors) { ColorPickAppContent(model, state) } }
}

/**
 * Screen router: shows the screen that [UiState.screen] names, wired to the view model, with the
 * error dialog over any screen. The back key does what the screen's back arrow does; from home it
 * is left to the system, which closes the app.
 */
@Composable
fun ColorPickAppContent(model: AppViewModel, state: UiState) {
    // Only PALETTE maps back to the pick screen; CAMERA, PROCESSING, CORNERS, PICK and
    // LOAD_PALETTE all go home, so back pressed during processing also leaves.
    BackHandler(enabled = state.screen != Screen.HOME, onBack = if (state.screen == Screen.PALETTE) BackToPickAction(model) else GoHomeOnBackKeyAction(model))
    when (state.screen) {
        Screen.HOME -> HomeScreen(state.ready, state.language, SetLanguageRef(model), OpenCameraRef(model), OnPhotoPickedRef(model), model::openLoadPalette)
        Screen.CAMERA -> CameraScreen(state.mode, state.step, model::setMode, model::onShot, model::retakeChecker, GoHomeRef(model))
        Screen.PROCESSING -> ProcessingScreen(state.progressRes)
        Screen.CORNERS -> {
            val photo = state.checkerPhoto
            val corners = state.corners
            // If either value is null while on CORNERS, nothing is drawn for this screen; only the
            // error dialog below can still appear.
            if (photo != null && corners != null) {
                CornersScreen(photo, corners, state.cornersAreDefault, state.cornersModel, SetCornersModelRef(model), RefineCornersRef(model), ConfirmCornersRef(model), OpenCameraFromCornersRef(model))
            }
        }
        Screen.PICK -> {
            val photo = state.photo
            val calibration = state.calibration
            // Same guard as CORNERS: PICK needs both the photo and its calibration, otherwise the
            // screen area stays empty.
            if (photo != null && calibration != null) {
                // Only the palette's size is passed, which is enough for the pick screen to show a
                // count without holding the list.
                PickScreen(photo, calibration, state.samePhoto, state.reading, state.palette.size, ReadAtRef(model), AddCurrentToPaletteRef(model), OpenPaletteRef(model), OpenCameraFromPickRef(model), GoHomeFromPickRef(model))
            }
        }
        Screen.PALETTE -> PaletteScreen(state.palette, state.paletteName, PaletteNameExistsRef(model), RemoveFromPaletteRef(model), SavePaletteRef(model), NewPaletteRef(model), BackToPickRef(model))
        Screen.LOAD_PALETTE -> LoadPaletteScreen(state.savedPalettes, LoadPaletteRef(model), DeleteSavedPaletteRef(model), GoHomeAction(model))
    }
    // errorMsg holds a string resource id. Because the dialog is drawn after the screen, it sits
    // over whichever screen is active until DismissErrorRef clears it.
    state.errorMsg?.let { msg ->
        LocalizedAlertDialog(onDismissRequest = DismissErrorRef(model), confirmButton = { DismissErrorButton(model)() }, text = { Text(stringResource(msg)) })
    }
}

@Composable
private fun HomeScreen(ready: Boolean, language: AppLanguage, onLanguage: (AppLanguage) -> Unit, onCamera: () -> Unit, onGallery: (Uri) -> Unit, onLoadPalette: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The photo picker returns null when the user cancels, and in that case onGallery is not
    // called.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(onGallery) }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This row fills the width with End arrangement, which pins the language toggle to the top
        // right corner above the logo.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            LanguageToggleButton(language, onLanguage)
        }
        Image(
            painter = painterResource(R.drawable.valmerel_mark),
            contentDescription = "Chromaworks",
            modifier = Modifier.size(96.dp).clip(CircleShape).clickable {
                // Tapping the circular mark opens the web address in whatever app handles
                // ACTION_VIEW.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.chromaworks.example")))
            },
        )
        Spacer(Modifier.height(8.dp))
        Text("Chromaworks", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("Vision Beyond Vision", color = brandBlue, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(24.dp))
        Text("ColorPick", color = brandBlue, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.home_title), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(32.dp))
        // forEachIndexed is zero-based, so the three badges read 1, 2 and 3.
        listOf(R.string.home_step1, R.string.home_step2, R.string.home_step3).forEachIndexed { index, step ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp).background(brandBlue, CircleShape), contentAlignment = Alignment.Center) {
                    Text((index + 1).toString(), color = Color.White, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(16.dp))
                Text(stringResource(step), style = MaterialTheme.typography.bodyLarge)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.home_tip), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(32.dp))
        // Until ready is true, a spinner stands in for all four actions (camera, gallery, load
        // palette, guide), so none of them can start before the data has loaded.
        if (!ready) {
            CircularProgressIndicator()
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.loading_data))
        } else {
            Button(onClick = onCamera, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text(stringResource(R.string.home_start)) }
            Spacer(Modifier.height(12.dp))
            // ImageOnly limits the system picker to images; the chosen Uri then goes to onGallery
            // through the launcher callback.
            OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(stringResource(R.string.home_gallery)) }
            Text(stringResource(R.string.home_gallery_hint), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onLoadPalette, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(stringResource(R.string.home_load_palette)) }
            Spacer(Modifier.height(12.dp))
            // stringResource can only be called during composition, so the toast text is resolved
            // here rather than inside onClick.
            val noViewer = stringResource(R.string.guide_no_viewer)
            // QuickGuide.open gets the current language's tag; when it returns false, a long toast
            // shows the no-viewer message instead.
            TextButton(onClick = { if (!QuickGuide.open(context, language.tag)) Toast.makeText(context, noViewer, Toast.LENGTH_LONG).show() }) {
                Text(stringResource(R.string.home_guide))
            }
        }
        Spacer(Modifier.height(32.dp))
        // The disclaimer sits outside the ready branch, so it shows both while loading and after.
        Text(stringResource(R.string.disclaimer), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
    }
}

/**
 * Full-screen spinner with a message; message is a string resource id, which the router passes
 * from state.progressRes.
 */
@Composable
private fun ProcessingScreen(message: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(stringResource(message), style = MaterialTheme.typography.titleMedium)
    }
}
