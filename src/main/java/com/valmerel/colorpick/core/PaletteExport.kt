/*
 * Draws a list of palette rows onto a white PNG-ready bitmap whose height grows with the row
 * count, then either saves it to the public Pictures collection or shares it through a chooser.
 * Each row shows the NCS swatch, a narrower measured swatch, the NCS code and the measured hex
 * string. render produces the bitmap that saveToPictures and share both take, so it runs first.
 */
package com.valmerel.colorpick.core

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Export della palette come immagine (PNG) con il colore misurato + bandella NCS. */
object PaletteExport {

    fun render(title: String, rows: List<PaletteRow>): Bitmap {
        val w = 1080
        val rowH = 150
        // 220 px header, 150 px per row and a 40 px bottom margin; with 3 rows that is 710 px
        // high, and the footer baseline lands at 670.
        val h = 220 + rows.size * rowH + 40
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF0064A6.toInt(); textSize = 64f; typeface = Typeface.DEFAULT_BOLD
        }
        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = 52f; typeface = Typeface.DEFAULT_BOLD
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF555555.toInt(); textSize = 34f }
        val box = Paint(Paint.ANTI_ALIAS_FLAG)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; color = 0x33000000
        }

        c.drawText(title, 60f, 110f, titlePaint)

        rows.forEachIndexed { i, r ->
            val top = 170 + i * rowH
            // Ends each row 24 px early to leave a gap; row 0 spans 170 to 296.
            val bottom = top + rowH - 24f
            // The NCS swatch is 240 px wide, and the measured one is 80 px wide, starting 16 px to
            // its right. The text starts at x 440.
            val ncsRect = RectF(60f, top.toFloat(), 300f, bottom)
            val measuredRect = RectF(316f, top.toFloat(), 396f, bottom)
            box.color = r.ncsArgb
            // Fills the swatch first and then outlines it with translucent black, so pale colours
            // stay visible on the white background.
            c.drawRoundRect(ncsRect, 16f, 16f, box); c.drawRoundRect(ncsRect, 16f, 16f, stroke)
            box.color = r.measuredArgb
            c.drawRoundRect(measuredRect, 16f, 16f, box); c.drawRoundRect(measuredRect, 16f, 16f, stroke)
            c.drawText("NCS ${r.ncsCode}", 440f, top + 62f, codePaint)
            c.drawText(r.measuredHex, 440f, top + 108f, subPaint)
        }

        c.drawText("ColorPick · Tintaviva", 60f, h - 40f, subPaint)
        return bmp
    }

    private fun fileName(): String {
        // Locale.ROOT keeps the timestamp digits and format the same whatever the device locale.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        return "ColorPick_$ts.png"
    }

    fun saveToPictures(context: Context, bmp: Bitmap): Boolean {
        // Any exception thrown while saving becomes false rather than propagating.
        return runCatching {
            val name = fileName()
            // From Android 10 the image goes through MediaStore into Pictures/ColorPick. Older
            // versions write a file straight into the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ColorPick")
                }
                // A null URI returns false from saveToPictures itself; the lambda is inline, so
                // the return is non-local.
                val uri = context.contentResolver
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                context.contentResolver.openOutputStream(uri)?.use {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                } ?: return false
            } else {
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "ColorPick",
                ).apply { mkdirs() }
                FileOutputStream(File(dir, name)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            true
        }.getOrDefault(false)
    }

    fun share(context: Context, bmp: Bitmap, text: String) {
        // Always reuses the same cache file name, so each share overwrites the previous image.
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        val file = File(dir, "ColorPick_palette.png")
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match the app's FileProvider, and the file must sit under a path it
        // exposes; otherwise this throws. Unlike saveToPictures, share does not catch exceptions.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Lets the receiving app read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK allows starting the chooser from a non-Activity context.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
