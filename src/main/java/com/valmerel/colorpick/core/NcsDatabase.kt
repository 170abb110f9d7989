package com.valmerel.colorpick.core

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Database NCS (tabella `pigments`: nome, L*a*b* e spettro di riflettanza).
 * Caricato in memoria al primo accesso e interrogato con la CIEDE2000 nativa.
 */
class NcsDatabase(
    private val dbPath: String,
    private val illuminantPath: String,
    private val cmfsPath: String,
) {
    /**
     * Loaded on the first read of size or nearest, which then pays for the database scan and the
     * spectral conversion.
     */
    private val colors: List<NcsColor> by lazy { load() }
    val size: Int get() = colors.size

    /** Le `count` bandelle NCS piu vicine al colore dato, ordinate per CIEDE2000 crescente. */
    fun nearest(target: LabColor, count: Int = 4): List<NcsMatch> {
        val best = ArrayList<NcsMatch>(count + 1)
        for (color in colors) {
            val de = NativeBridge.deltaE2000(target, color.lab)
            // count must be positive: with 0, last() runs on an empty list and throws.
            if (best.size < count || de < best.last().deltaE00) {
                // Inserting before the first strictly larger value keeps the list ascending, and
                // ties keep database order.
                val i = best.indexOfFirst { it.deltaE00 > de }
                if (i < 0) best.add(NcsMatch(color, de)) else best.add(i, NcsMatch(color, de))
                if (best.size > count) best.removeAt(best.lastIndex)
            }
        }
        return best
    }

    private fun load(): List<NcsColor> {
        // With no file there are no colours, and nearest returns an empty list.
        if (!File(dbPath).exists()) return emptyList()
        val names = ArrayList<String>()
        val labs = ArrayList<LabColor>()
        val spectra = ArrayList<FloatArray?>()           // null se lo spettro manca o e incompleto
        SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name, L, a, b, spectrum FROM pigments", null).use { c ->
                while (c.moveToNext()) {
                    names += c.getString(0)
                    labs += LabColor(c.getFloat(1), c.getFloat(2), c.getFloat(3))
                    val blob = c.getBlob(4)
                    // Needs 2804 bytes (701 floats); otherwise the stored Lab is kept. Extra bytes
                    // are ignored.
                    spectra += if (blob != null && blob.size >= SPECTRUM_COUNT * 4) {
                        val fb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                        FloatArray(SPECTRUM_COUNT) { fb[it] }
                    } else null
                }
            }
        }

        // Se abbiamo gli spettri: (ri)calcola il L*a*b* con illuminante e osservatore indicati.
        val idx = spectra.indices.filter { spectra[it] != null }
        val flat = FloatArray(idx.size * SPECTRUM_COUNT)
        // Row j of flat is pigment idx[j].
        idx.forEachIndexed { j, i -> spectra[i]!!.copyInto(flat, j * SPECTRUM_COUNT) }
        val recomputed = if (idx.isNotEmpty()) {
            runCatching { NativeBridge.spectraToLab(illuminantPath, cmfsPath, flat, idx.size) }.getOrNull()
        } else null
        val labOf = HashMap<Int, LabColor>()
        // If conversion throws or gives other than three values per spectrum, every stored Lab
        // stands.
        if (recomputed != null && recomputed.size == idx.size * 3) {
            idx.forEachIndexed { j, i ->
                labOf[i] = LabColor(recomputed[j * 3], recomputed[j * 3 + 1], recomputed[j * 3 + 2])
            }
        }

        return names.indices.map { i -> NcsColor(names[i], labOf[i] ?: labs[i]) }
    }

    private companion object {
        const val SPECTRUM_COUNT = 701   // campioni per spettro
    }
}
