package com.valmerel.colorpick

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.valmerel.colorpick.core.ColorMath
import com.valmerel.colorpick.core.LabColor
import java.io.File

/** Photos made in code: a checker card painted from the shipped target data, and a plain patch. */
object TestPhotos {
    const val W = 800
    const val H = 1000
    /** Patch side of the card; the card is 8 patches wide and 4 + 1 (header) tall. */
    const val P = 50
    /** The plain area of known colour, top left, and its colour. */
    const val PLAIN_X = 100
    const val PLAIN_Y = 100
    const val PLAIN_SIDE = 200
    val PLAIN = intArrayOf(200, 120, 60)
    /** A blue far (> 30 levels in some channel) from every patch, under the casts tests use too. */
    private const val BACKGROUND = 0xFF1E1EB4.toInt()

    /** Grid corners TL,TR,BR,BL of the card's patches, where the SINGLE frame expects the card. */
    val GRID = floatArrayOf(200f, 685f, 600f, 685f, 600f, 885f, 200f, 885f)

    fun rgb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    private fun target(context: Context, file: String): List<LabColor> =
        context.assets.open("data/targets/$file").bufferedReader().readLines().drop(1)
            .filter { it.isNotBlank() }
            .map { l -> l.trim().split(Regex("\\s+")).map(String::toFloat).let { LabColor(it[0], it[1], it[2]) } }

    /**
     * The photo: background, the plain area, and with [targetFile] a card whose patches are the
     * target's colours (S1 with a white header strip; [markers] adds the V8 corner markers).
     * [cast] multiplies every pixel's channels.
     */
    fun photo(context: Context, targetFile: String? = null, markers: Boolean = false, cast: FloatArray? = null): Bitmap {
        val px = IntArray(W * H) { BACKGROUND }
        fun fill(x0: Int, y0: Int, w: Int, h: Int, c: Int) {
            for (y in y0 until y0 + h) for (x in x0 until x0 + w) px[y * W + x] = c
        }
        fill(PLAIN_X, PLAIN_Y, PLAIN_SIDE, PLAIN_SIDE, rgb(PLAIN[0], PLAIN[1], PLAIN[2]))
        if (targetFile != null) {
            val x0 = GRID[0].toInt(); val y0 = GRID[1].toInt()
            if (!markers) fill(x0, y0 - P, 8 * P, P, rgb(255, 255, 255))
            target(context, targetFile).forEachIndexed { i, lab ->
                val s = ColorMath.labToSrgb(lab)
                fill(x0 + (i % 8) * P, y0 + (i / 8) * P, P, P, rgb(s.r, s.g, s.b))
            }
            if (markers) for (k in 0 until 4) {
                val m = P / 2
                fill(GRID[k * 2].toInt() - m / 2, GRID[k * 2 + 1].toInt() - m / 2, m, m, rgb(0, 0, 0))
            }
        }
        if (cast != null) for (i in px.indices) {
            val p = px[i]
            fun ch(v: Int, k: Float) = (v * k).toInt().coerceIn(0, 255)
            px[i] = rgb(ch((p shr 16) and 0xFF, cast[0]), ch((p shr 8) and 0xFF, cast[1]), ch(p and 0xFF, cast[2]))
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888)
    }

    /** Writes [bitmap] as a PNG in the app's cache and gives its file: Uri, as a picker would. */
    fun save(context: Context, bitmap: Bitmap, name: String = "photo.png"): Uri {
        val f = File(context.cacheDir, name)
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }
}
