package com.valmerel.colorpick.core

import android.graphics.Bitmap

/**
 * Wrapper della pipeline nativa di calibrazione
 * (target → illuminante → ICC → CMFS → compute → save → destroy).
 */
class NativeBridge {
    /**
     * Each instance owns one native handle from construction, and only destroy() frees it, so
     * every instance must reach destroy().
     */
    private var handle: Long = nativeCreate()

    fun setTarget(targetDatPath: String) = nativeSetTarget(handle, targetDatPath)
    fun setIlluminant(illuminantDatPath: String) = nativeSetIlluminant(handle, illuminantDatPath)
    fun setICC(iccPath: String) = nativeSetICC(handle, iccPath)
    fun setCMFS(cmfsDatPath: String) = nativeSetCMFS(handle, cmfsDatPath)
    fun setHyperGamut(enabled: Boolean) = nativeSetHyperGamut(handle, enabled)

    /** [corners] = 8 valori: (x,y) dei 4 angoli. */
    fun setTargetCorners(corners: FloatArray) {
        // The native side takes exactly four (x,y) pairs. A wrong size fails here with
        // IllegalArgumentException rather than inside native code.
        require(corners.size == 8) { "corners deve avere 8 valori" }
        nativeSetTargetCorners(handle, corners)
    }

    /** Calcola la calibrazione sulla foto. Ritorna false se il calcolo fallisce. */
    fun compute(checkerBitmap: Bitmap, stops: Float = 0f): Boolean =
        nativeCompute(handle, checkerBitmap, stops)

    /**
     * These are queried from the native handle on every access, so read them before destroy().
     */
    val meanDeltaE: Float get() = nativeGetMeanDeltaE(handle)
    val maxDeltaE: Float get() = nativeGetMaxDeltaE(handle)

    fun saveNamed(path: String, name: String): Boolean = nativeSaveNamed(handle, path, name)

    fun destroy() {
        // Zeroing the handle makes repeated destroy() calls a no-op.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeSetTarget(handle: Long, targetPath: String)
    private external fun nativeSetIlluminant(handle: Long, illuminantPath: String)
    private external fun nativeSetICC(handle: Long, iccPath: String)
    private external fun nativeSetCMFS(handle: Long, cmfsPath: String)
    private external fun nativeSetHyperGamut(handle: Long, enabled: Boolean)
    private external fun nativeSetTargetCorners(handle: Long, corners: FloatArray)
    private external fun nativeCompute(handle: Long, checkerBitmap: Bitmap, stops: Float): Boolean
    private external fun nativeGetMeanDeltaE(handle: Long): Float
    private external fun nativeGetMaxDeltaE(handle: Long): Float
    private external fun nativeSaveNamed(handle: Long, path: String, name: String): Boolean

    companion object {
        init {
            // The library is loaded once, when the companion object is first initialised, before
            // any external call of this class can run.
            System.loadLibrary("colorpick_native")
        }

        /** path = cartella di lavoro del modulo nativo. */
        @JvmStatic
        external fun nativeSetApplicationPath(path: String)

        /**
         * Rileva la griglia rows×cols del target nella bitmap e ritorna gli 8
         * valori (x,y) degli angoli in coordinate PIXEL dell'immagine passata.
         * [extraTopRows] = righe extra sopra la griglia.
         * null se la griglia non è distinguibile.
         */
        @JvmStatic
        external fun nativeDetectGrid(checkerBitmap: Bitmap, rows: Int, cols: Int, extraTopRows: Float): FloatArray?

        /** Rileva i marker dello staffetto V8. null se assenti. */
        @JvmStatic
        external fun nativeDetectMarkers(checkerBitmap: Bitmap): FloatArray?

        /**
         * Lettura puntuale estesa: RGB → Lab (valori 3..5 del risultato
         * nativo). null se la lettura non riesce.
         */
        fun readExtendedLab(
            calibrationPath: String,
            iccPath: String,
            illuminantPath: String,
            cmfsPath: String,
            r: Float,
            g: Float,
            b: Float,
        ): LabColor? {
            val out = nativeReadExtended(calibrationPath, iccPath, illuminantPath, cmfsPath, r, g, b) ?: return null
            // Only indices 3..5 carry Lab. A result shorter than 6 values counts as a failed
            // reading.
            return if (out.size < 6) null else LabColor(out[3], out[4], out[5])
        }

        /** Converte spettri grezzi in Lab con l'illuminante e le CMFS indicati. */
        fun spectraToLab(illuminantPath: String, cmfsPath: String, spectra: FloatArray, count: Int): FloatArray? =
            nativeSpectraToLab(illuminantPath, cmfsPath, spectra, count)

        /** Delta E 2000 tra due colori (CIE Lab). */
        fun deltaE2000(c1: LabColor, c2: LabColor): Float =
            nativeDeltaE2000(c1.l, c1.a, c1.b, c2.l, c2.a, c2.b)

        @JvmStatic private external fun nativeReadExtended(
            calibrationPath: String, iccPath: String, illuminantPath: String, cmfsPath: String,
            r: Float, g: Float, b: Float,
        ): FloatArray?
        @JvmStatic private external fun nativeSpectraToLab(
            illuminantPath: String, cmfsPath: String, spectra: FloatArray, count: Int,
        ): FloatArray?
        @JvmStatic private external fun nativeDeltaE2000(
            l1: Float, a1: Float, b1: Float, l2: Float, a2: Float, b2: Float,
        ): Float
    }
}
