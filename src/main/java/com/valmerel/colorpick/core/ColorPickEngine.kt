package com.valmerel.colorpick.core

import android.graphics.Bitmap
import java.io.File

/**
 * Pipeline completo di ColorPick: trova lo staffetto nella foto, lo valida,
 * calibra e legge i colori con [NativeBridge] + [PointReader]; consulta la
 * banca NCS ([ncs]). Non conosce la UI. [dataDir] e' la cartella dati
 * (target, illuminanti, CMFS, ICC, palette).
 */
class ColorPickEngine(dataDir: File, private val cacheDir: File) {

    private val targetsDir = File(dataDir, "targets")

    val ncs: NcsDatabase = NcsDatabase(
        File(dataDir, "palettes/ncs_2050.db").absolutePath,
        File(dataDir, "illuminants/D65.dat").absolutePath,
        File(dataDir, "functions/colorimetry/CIE64.dat").absolutePath
    )

    private val illuminantPath = File(dataDir, "illuminants/D65.dat").absolutePath
    private val cmfsPath = File(dataDir, "functions/colorimetry/CIE64.dat").absolutePath
    private val iccPath = File(dataDir, "colorProfiles/Adobe RGB.icc").absolutePath

    private var calibrationPath: String? = null

    private fun targetPath(model: CheckerModel): String = File(targetsDir, model.targetFile).absolutePath

    /** Cerca lo staffetto nella foto; livello 1 = V8 (marker), livello 2 = staffetto S1. */
    fun findChecker(photo: Bitmap, layout: CheckerFrame.Layout): FoundChecker? {
        // The V8 marker check runs first. S1 scales are then tried in SEARCH_SCALES order, and the
        // first grid found wins.
        detectV8(photo)?.let { return FoundChecker(it, CheckerModel.V8) }
        for (scale in CheckerFrame.SEARCH_SCALES) {
            val rough = CheckerFrame.corners(photo.width, photo.height, layout, scale)
            refineGrid(photo, rough)?.let { return FoundChecker(it, CheckerModel.S1) }
        }
        return null
    }

    /** Livello 1: rileva i marker del box V8 → i 4 angoli del target. */
    fun detectV8(photo: Bitmap): FloatArray? {
        val res = runCatching { NativeBridge.nativeDetectMarkers(photo) }.getOrNull() ?: return null
        // The marker result must be exactly 9 values: 8 corner coordinates followed by the target
        // type. Only type TARGET_8 is accepted, and the type is dropped from the returned array.
        return if (res.size == 9 && res[8].toInt() == TARGET_8) res.copyOf(8) else null
    }

    /**
     * Livello 2: rileva la griglia dei patch nella zona stimata da [rough]
     * (allargata del 35% per lato) e la rimappa all'intera foto. Null se la
     * zona e' troppo piccola o non si distingue una griglia.
     */
    private fun refineGrid(photo: Bitmap, rough: FloatArray): FloatArray? {
        val xs = floatArrayOf(rough[0], rough[2], rough[4], rough[6])
        val ys = floatArrayOf(rough[1], rough[3], rough[5], rough[7])
        val minX = xs.min(); val maxX = xs.max()
        val minY = ys.min(); val maxY = ys.max()
        val pad = 0.35f
        // Each side grows by 35% of the rough span, clamped to the photo. For example, x from 100
        // to 300 becomes 30 to 370, so bw = 340 when the photo is wider than 370.
        val bx = (minX - (maxX - minX) * pad).coerceIn(0f, photo.width.toFloat()).toInt()
        val by = (minY - (maxY - minY) * pad).coerceIn(0f, photo.height.toFloat()).toInt()
        val bw = (maxX + (maxX - minX) * pad).coerceIn(0f, photo.width.toFloat()).toInt() - bx
        val bh = (maxY + (maxY - minY) * pad).coerceIn(0f, photo.height.toFloat()).toInt() - by
        if (bw < 16 || bh < 16) return null
        val crop = Bitmap.createBitmap(photo, bx, by, bw, bh)
        val sub = runCatching { NativeBridge.nativeDetectGrid(crop, CheckerFrame.ROWS, CheckerFrame.COLS, CheckerFrame.EXTRA_TOP_ROWS) }.getOrNull()
        // createBitmap can return the source photo itself when the crop covers all of it, and
        // recycling it then would destroy the caller's bitmap.
        if (crop !== photo) crop.recycle()
        if (sub == null || sub.size != 8) return null
        // Dal crop alle coordinate della foto intera.
        val full = sub.copyOf()
        // Values are (x,y) pairs, so even indices shift by bx and odd ones by by.
        var i = 0
        while (i < full.size) {
            full[i] = full[i] + bx
            full[i + 1] = full[i + 1] + by
            i += 2
        }
        return full
    }

    /**
     * Calibra sui quattro angoli [corners]. Se [tryRefine] prova prima a
     * raffinare gli angoli; null se la calibrazione fallisce.
     */
    fun calibrate(
        photo: Bitmap,
        corners: FloatArray,
        model: CheckerModel,
        tryRefine: Boolean = false
    ): CalibrationResult? {
        // This is null when refinement is off or fails. The given corners are then used, and the
        // result reports that no refinement applied.
        val refinedCorners = if (tryRefine) refineCorners(photo, corners, model) else null
        val usedCorners = refinedCorners ?: corners
        val bridge = NativeBridge()
        try {
            bridge.setTarget(targetPath(model))
            bridge.setCMFS(cmfsPath)
            bridge.setIlluminant(illuminantPath)
            bridge.setICC(iccPath)
            bridge.setHyperGamut(false)
            bridge.setTargetCorners(usedCorners)
            if (!bridge.compute(photo)) return null
            val saved = File(cacheDir, "session_calibration.json")
            if (!bridge.saveNamed(saved.absolutePath, "ColorPick")) return null
            // This is set only after a successful save, so a failed calibration leaves the
            // previous one in use by read().
            calibrationPath = saved.absolutePath
            return CalibrationResult(
                model,
                usedCorners,
                bridge.meanDeltaE,
                bridge.maxDeltaE,
                refinedCorners != null
            )
        } finally {
            // This runs on every exit, including the early null returns, so the native handle is
            // always released here.
            bridge.destroy()
        }
    }

    /** Raffina gli angoli: marker per V8, griglia patch per S1. */
    fun refineCorners(photo: Bitmap, rough: FloatArray, model: CheckerModel): FloatArray? =
        when (model) {
            CheckerModel.V8 -> detectV8(photo)
            CheckerModel.S1 -> refineGrid(photo, rough)
        }

    /** Lato (px, dispari) del quadrato di media per una lettura puntuale. */
    fun sampleSize(photo: Bitmap): Int {
        // A 3000×4000 photo gives 3000/60 = 50, made odd as 51. Any shorter side under 900 px
        // gives the minimum of 15.
        val s = (minOf(photo.width, photo.height) / 60).coerceAtLeast(15)
        return if (s % 2 == 0) s + 1 else s
    }

    /** Legge il colore sotto il punto foto (x, y) contro la calibrazione corrente. */
    fun read(photo: Bitmap, x: Int, y: Int): Reading? {
        val calPath = calibrationPath ?: return null
        val rgb = PointReader.averageRgb(photo, x, y, sampleSize(photo))
        val lab = NativeBridge.readExtendedLab(calPath, iccPath, illuminantPath, cmfsPath, rgb[0], rgb[1], rgb[2])
            ?: return null
        return Reading(x, y, lab, ColorMath.labToSrgb(lab), ncs.nearest(lab, 4))
    }

    private companion object {
        // Tipo di target restituito dal rilevatore di marker per lo staffetto V8.
        const val TARGET_8 = 8
    }
}
