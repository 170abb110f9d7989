package com.valmerel.colorpick.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Apre la guida rapida (assets/guide) nella lingua scelta con un'app esterna. */
object QuickGuide {

    /** False when no app can show the guide. */
    fun open(context: Context, languageTag: String): Boolean {
        val name = "guide_$languageTag.html"
        val dir = File(context.cacheDir, "guide").apply { mkdirs() }
        val file = File(dir, name)
        context.assets.open("guide/$name").use { input -> file.outputStream().use { input.copyTo(it) } }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "text/html")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(view)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
