package com.valmerel.colorpick.core

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Palette salvate: un file JSON per palette in `filesDir/palettes`. Il nome del file e' l'hash
 * del nome scelto, cosi' qualsiasi nome (anche con `/`) resta dentro la cartella.
 */
class PaletteStore(filesDir: File) {

    private val dir = File(filesDir, "palettes")

    private fun fileOf(name: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(name.toByteArray(Charsets.UTF_8))
        return File(dir, hash.joinToString("") { "%02x".format(it) } + ".json")
    }

    fun exists(name: String): Boolean = fileOf(name).exists()

    /** Saving under an existing name replaces that palette. */
    fun save(name: String, colors: List<PaletteColor>) {
        dir.mkdirs()
        val arr = JSONArray()
        for (c in colors) {
            arr.put(
                JSONObject()
                    .put("ncsCode", c.ncsCode)
                    .put("ncsLab", lab(c.ncsLab))
                    .put("deltaE00", c.deltaE00.toDouble())
                    .put("measuredLab", lab(c.measuredLab)),
            )
        }
        val json = JSONObject()
            .put("name", name)
            .put("savedAt", System.currentTimeMillis())
            .put("colors", arr)
        fileOf(name).writeText(json.toString())
    }

    /** Newest first. Unreadable files are skipped. */
    fun list(): List<SavedPaletteInfo> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f ->
                runCatching {
                    val o = JSONObject(f.readText())
                    SavedPaletteInfo(o.getString("name"), o.getJSONArray("colors").length(), o.getLong("savedAt"))
                }.getOrNull()
            }
            .sortedByDescending { it.savedAt }

    /** Null when no palette has that name; ids run from [firstId] on. */
    fun load(name: String, firstId: Long): List<PaletteColor>? {
        val f = fileOf(name)
        if (!f.exists()) return null
        val arr = JSONObject(f.readText()).getJSONArray("colors")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PaletteColor(
                firstId + i,
                o.getString("ncsCode"),
                lab(o.getJSONArray("ncsLab")),
                o.getDouble("deltaE00").toFloat(),
                lab(o.getJSONArray("measuredLab")),
            )
        }
    }

    fun delete(name: String) {
        fileOf(name).delete()
    }

    private fun lab(c: LabColor) = JSONArray().put(c.l.toDouble()).put(c.a.toDouble()).put(c.b.toDouble())

    private fun lab(a: JSONArray) =
        LabColor(a.getDouble(0).toFloat(), a.getDouble(1).toFloat(), a.getDouble(2).toFloat())
}
