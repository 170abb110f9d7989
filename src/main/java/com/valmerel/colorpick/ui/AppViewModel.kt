/*
 * Drives every screen from one immutable UiState in a StateFlow: simple actions copy the state at
 * once, heavier ones launch coroutines that load photos on IO, run the engine on Default and write
 * the outcome back. In single mode one photo serves as checker and surface; otherwise the checker
 * shot is loaded and searched in the background, held in checkerJob, and awaited when the surface
 * shot arrives. Detection leads straight to calibration or to the corner screen, and picking on
 * the calibrated photo yields readings that can be added to a palette kept through PaletteStore.
 */
package com.valmerel.colorpick.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valmerel.colorpick.ColorPickApplication
import com.valmerel.colorpick.R
import com.valmerel.colorpick.core.CheckerFrame
import com.valmerel.colorpick.core.CheckerModel
import com.valmerel.colorpick.core.ColorPickEngine
import com.valmerel.colorpick.core.FoundChecker
import com.valmerel.colorpick.core.PaletteColor
import com.valmerel.colorpick.core.PaletteStore
import com.valmerel.colorpick.core.PhotoLoader
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** ΔE threshold above which a calibration warning is shown. */
const val CALIBRATION_WARNING_DE = 4f

/** Application-wide state for the capture/pick/palette flow. */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The language is read from preferences synchronously, so the first emitted state already
     * carries it.
     */
    private val _state = MutableStateFlow(
        UiState(language = AppLanguage.load(app)),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Pending load-and-detect of the checker shot in two-shot mode. Its result is null if the
     * photo failed to load, or has a null second element if no checker was found. Null means no
     * checker shot is pending.
     */
    private var checkerJob: Deferred<Pair<Bitmap, FoundChecker?>?>? = null
    /**
     * Null until init finishes, and every method that needs it returns without effect until then.
     */
    private var engine: ColorPickEngine? = null
    /**
     * Source of palette ids, starting at 1 and only ever increased. loadPalette passes it to the
     * store and then advances it by the number of colours loaded.
     */
    private var nextId = 1L

    private val store = PaletteStore(app.filesDir)

    init {
        viewModelScope.launch(Dispatchers.Default) {
            val application = app as ColorPickApplication
            // Suspends until the application reports its data is ready, and only then builds the
            // engine, off the main thread.
            val e = ColorPickEngine(application.awaitDataReady(), application.cacheDir)
            e.ncs.size // force the NCS bundle to parse before we open the gate
            // The engine is assigned before ready is set, so UI that waits for ready finds it
            // non-null.
            engine = e
            _state.update { it.copy(ready = true) }
        }
    }

    fun setLanguage(lang: AppLanguage) {
        // Persisted first, so a restart picks up the new language even though state is updated
        // afterwards.
        AppLanguage.save(getApplication<Application>(), lang)
        _state.update { it.copy(language = lang) }
    }

    fun openCamera() =
        _state.update { it.copy(screen = Screen.CAMERA, errorMsg = null, step = ShotStep.CHECKER) }

    fun setMode(mode: CaptureMode) =
        _state.update { it.copy(mode = mode, step = ShotStep.CHECKER) }

    fun goHome() = _state.update { it.copy(screen = Screen.HOME) }

    fun openPalette() = _state.update { it.copy(screen = Screen.PALETTE) }

    /**
     * Returns to picking only when a calibration exists, for example after backing out of the
     * palette screen; otherwise goes home.
     */
    fun backToPick() =
        _state.update { s ->
            s.copy(screen = if (s.calibration != null) Screen.PICK else Screen.HOME)
        }

    fun dismissError() = _state.update { it.copy(errorMsg = null) }

    fun retakeChecker() {
        // Cancelling makes a later await fail, and processSurface treats that failure as a missing
        // checker.
        checkerJob?.cancel()
        checkerJob = null
        _state.update { it.copy(step = ShotStep.CHECKER) }
    }

    /** Camera shutter. Single mode: the shot is processed at once. Otherwise the checker
        shot starts detection in the background while the user frames the surface, and
        the next shot is the surface. */
    fun onShot(uri: Uri) {
        val s = _state.value
        if (s.mode == CaptureMode.SINGLE) {
            processSingle(uri, fromCamera = true)
            return
        }
        // First shot of the two-shot flow; any later shot is taken as the surface.
        if (s.step == ShotStep.CHECKER) {
            // Before the engine is ready the shot is dropped and the step stays at CHECKER.
            val eng = engine ?: return
            // Started with async and not awaited here, so detection overlaps with the user framing
            // the surface; load or detection errors become nulls instead of exceptions.
            checkerJob = viewModelScope.async(Dispatchers.Default) {
                runCatching { PhotoLoader.load(getApplication<Application>(), uri) }
                    .getOrNull()
                    ?.let { it to runCatching { eng.findChecker(it, CheckerFrame.Layout.CHECKER_ONLY) }.getOrNull() }
            }
            // The step advances at once, without waiting for detection to finish.
            _state.update { it.copy(step = ShotStep.SURFACE) }
        } else {
            processSurface(uri)
        }
    }

    /** Gallery picks auto-calibrate only on a v8 detection; otherwise corner confirmation. */
    fun onPhotoPicked(uri: Uri) {
        processSingle(uri, fromCamera = false)
    }

    private fun startProcessing() {
        // Clears calibration and reading so results from an earlier photo never appear beside a
        // new one.
        _state.update {
            it.copy(
                screen = Screen.PROCESSING,
                progressRes = R.string.processing_loading,
                errorMsg = null,
                cornersAreDefault = false,
                calibration = null,
                reading = null,
            )
        }
    }

    private fun replacePhotos(checker: Bitmap, surface: Bitmap) {
        // Old bitmaps are compared by identity with the incoming pair, and distinct stops a bitmap
        // shared by both fields from being recycled twice. Example: after a single shot both
        // fields hold A; a new pair B, C gives [A, A], then [A], and A is recycled once.
        val old = listOfNotNull(_state.value.checkerPhoto, _state.value.photo)
            .filter { it !== checker && it !== surface }
        old.distinct().forEach { it.recycle() }
        _state.update { it.copy(checkerPhoto = checker, photo = surface) }
    }

    /** Load the photo and detect the checker. Camera shots accept any detection;
        picked photos only a v8 one — every other outcome goes to corner confirmation. */
    private fun processSingle(uri: Uri, fromCamera: Boolean) {
        startProcessing()
        viewModelScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching { PhotoLoader.load(getApplication<Application>(), uri) }.getOrNull()
            }
            // Load failure returns to HOME with an error, leaving the previous photos in place.
            if (bitmap == null) {
                _state.update { it.copy(screen = Screen.HOME, errorMsg = R.string.error_photo) }
                return@launch
            }
            // The same bitmap serves as checker and surface in single mode.
            replacePhotos(checker = bitmap, surface = bitmap)
            _state.update { it.copy(progressRes = R.string.processing_calibrating) }
            val eng = engine ?: return@launch
            val found = withContext(Dispatchers.Default) {
                runCatching { eng.findChecker(bitmap, CheckerFrame.Layout.SINGLE) }.getOrNull()
            }
            // Camera shots accept any detected model, while gallery picks calibrate straight away
            // only on V8. Example: a gallery photo detected as S1 goes to CORNERS with the
            // detected corners and model S1. A camera shot with no detection gets layout-default
            // corners and cornersAreDefault true. A gallery photo with no detection gets the same
            // corners with cornersAreDefault false.
            if (found == null || (!fromCamera && found.model != CheckerModel.V8)) {
                val fallback = CheckerFrame.corners(
                    bitmap.width,
                    bitmap.height,
                    CheckerFrame.Layout.SINGLE,
                )
                _state.update {
                    it.copy(
                        screen = Screen.CORNERS,
                        corners = found?.corners ?: fallback,
                        cornersAreDefault = found == null && fromCamera,
                        cornersModel = found?.model ?: CheckerModel.S1,
                    )
                }
            } else {
                calibrate(bitmap, found.corners, found.model)
            }
        }
    }

    /** Surface shot: wait for the background detection on the checker shot; calibrate
        if a checker was found, otherwise go to corner confirmation. */
    private fun processSurface(uri: Uri) {
        // Without a pending checker job, the surface shot is ignored.
        val job = checkerJob ?: return
        startProcessing()
        viewModelScope.launch {
            val surface = withContext(Dispatchers.IO) {
                runCatching { PhotoLoader.load(getApplication<Application>(), uri) }.getOrNull()
            }
            _state.update { it.copy(progressRes = R.string.processing_calibrating) }
            // Cancellation or failure of the checker job yields null, handled below like a failed
            // load.
            val res = runCatching { job.await() }.getOrNull()
            checkerJob = null
            // Either photo missing sends the user back to the camera at the checker step, so both
            // shots are retaken.
            if (surface == null || res == null) {
                _state.update {
                    it.copy(screen = Screen.CAMERA, step = ShotStep.CHECKER, errorMsg = R.string.error_photo)
                }
                return@launch
            }
            val (checkerPhoto, found) = res
            replacePhotos(checker = checkerPhoto, surface = surface)
            if (found != null) {
                // Calibration uses the checker photo; readings are later taken on the separate
                // surface photo.
                calibrate(checkerPhoto, found.corners, found.model)
            } else {
                val fallback = CheckerFrame.corners(
                    checkerPhoto.width, checkerPhoto.height, CheckerFrame.Layout.CHECKER_ONLY,
                )
                _state.update {
                    it.copy(
                        screen = Screen.CORNERS,
                        corners = fallback,
                        cornersAreDefault = true,
                        cornersModel = CheckerModel.S1,
                    )
                }
            }
        }
    }

    /** Corner-screen model choice. */
    fun setCornersModel(m: CheckerModel) =
        _state.update { it.copy(cornersModel = m, cornersAreDefault = false) }

    /** Refine the corners with the current model; keeps the given ones if that fails. */
    fun refineCorners(corners: FloatArray) {
        val photo = _state.value.checkerPhoto ?: return
        val eng = engine ?: return
        viewModelScope.launch {
            // The model is read when the coroutine starts, not when the corners were passed in.
            val m = _state.value.cornersModel
            val refined = withContext(Dispatchers.Default) {
                runCatching { eng.refineCorners(photo, corners, m) }.getOrNull()
            }
            _state.update {
                // On failure the caller's corners are kept and flagged as default, marking them as
                // unrefined.
                it.copy(corners = refined ?: corners, cornersAreDefault = refined == null)
            }
        }
    }

    /** Corners confirmed by the user: calibrate. */
    fun confirmCorners(corners: FloatArray) {
        // Corners always refer to the checker photo, which is the same bitmap as the surface in
        // single mode.
        val photo = _state.value.checkerPhoto ?: return
        _state.update {
            it.copy(
                screen = Screen.PROCESSING,
                progressRes = R.string.processing_calibrating,
            )
        }
        // The model is captured before launching, so a later model change does not affect this
        // calibration.
        val m = _state.value.cornersModel
        viewModelScope.launch { calibrate(photo, corners, m) }
    }

    private suspend fun calibrate(photo: Bitmap, corners: FloatArray, model: CheckerModel) {
        val eng = engine ?: return
        val calibration = withContext(Dispatchers.Default) {
            runCatching { eng.calibrate(photo, corners, model) }.getOrNull()
        }
        // On failure the user returns to CORNERS with the corners and model they tried, so they
        // can adjust and confirm again.
        if (calibration == null) {
            _state.update {
                it.copy(
                    screen = Screen.CORNERS,
                    errorMsg = R.string.error_calibration,
                    corners = corners,
                    cornersModel = model,
                )
            }
        } else {
            // On success the stored corners are replaced by the ones the calibration reports, and
            // any earlier reading is dropped.
            _state.update {
                it.copy(
                    screen = Screen.PICK,
                    calibration = calibration,
                    corners = calibration.corners,
                    reading = null,
                )
            }
        }
    }

    fun readAt(x: Int, y: Int) {
        // Samples the surface photo, not the checker photo.
        val photo = _state.value.photo ?: return
        val eng = engine ?: return
        viewModelScope.launch {
            val rd = withContext(Dispatchers.Default) {
                runCatching { eng.read(photo, x, y) }.getOrNull()
            }
            // A failed read keeps the previous reading on screen.
            if (rd != null) _state.update { it.copy(reading = rd) }
        }
    }

    fun addCurrentToPalette(matchIndex: Int) {
        val rd = _state.value.reading ?: return
        // An index outside the match list adds nothing.
        val m = rd.matches.getOrNull(matchIndex) ?: return
        // Stores the chosen NCS code, its Lab value and ΔE, together with the measured Lab;
        // nextId++ hands out the current id and then increments it.
        val c = PaletteColor(
            nextId++,
            m.color.code,
            m.color.lab,
            m.deltaE00,
            rd.lab,
        )
        _state.update { it.copy(palette = it.palette + c) }
    }

    fun removeFromPalette(id: Long) =
        _state.update { s -> s.copy(palette = s.palette.filterNot { it.id == id }) }

    fun newPalette() = _state.update { it.copy(palette = emptyList(), paletteName = null) }

    fun paletteNameExists(name: String) = store.exists(name)

    fun savePalette(name: String) {
        // Surrounding spaces are removed, and a blank name saves nothing.
        val clean = name.trim()
        if (clean.isEmpty()) return
        runCatching { store.save(clean, _state.value.palette) }
        _state.update { it.copy(paletteName = clean) }
    }

    fun openLoadPalette() =
        _state.update { it.copy(screen = Screen.LOAD_PALETTE, savedPalettes = store.list()) }

    fun loadPalette(name: String) {
        // An unknown name makes load return null, which leaves the state unchanged.
        val loaded = store.load(name, nextId) ?: return
        nextId += loaded.size
        _state.update { it.copy(palette = loaded, paletteName = name, screen = Screen.PALETTE) }
    }

    fun deleteSavedPalette(name: String) {
        runCatching { store.delete(name) }
        _state.update {
            it.copy(
                savedPalettes = store.list(),
                paletteName = it.paletteName.takeIf { n -> n != name },
            )
        }
    }
}
