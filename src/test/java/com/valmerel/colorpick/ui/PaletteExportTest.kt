/*
 * Checks the palette's outputs through MainActivity under Robolectric: saving a rendered image to
 * MediaStore, sharing it through a FileProvider URI, storing and reloading named palettes, and
 * opening the quick guide. Each test starts from home(), which waits for the view model to be
 * ready. palette() then feeds a V8 photo, takes one reading and adds two matches before opening
 * the palette screen. Waits call waitForIdle on every poll, so main-looper work and recomposition
 * run between checks.
 */
package com.valmerel.colorpick.ui

import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore.Images.Media
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valmerel.colorpick.MainActivity
import com.valmerel.colorpick.R
import com.valmerel.colorpick.TestPhotos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Every URI handed to other apps, for sharing and for the guide, must come from this authority.
 */
private const val AUTHORITY = "com.valmerel.colorpick.fileprovider"

@RunWith(AndroidJUnit4::class)
class PaletteExportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = shadowOf(rule.activity.application)
    private fun str(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    /**
     * sub lets a text match part of a node's label, for labels that embed a count.
     */
    private fun node(text: String, sub: Boolean = false) = rule.onNodeWithText(text, substring = sub)

    // FileProvider caches its roots statically; each Robolectric test has its own cacheDir
    @Before fun clearFileProviderCache() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun wait(c: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); c() }

    private fun home() = ViewModelProvider(rule.activity)[AppViewModel::class.java].also { vm ->
        wait { vm.state.value.ready }
    }

    /** V8 gallery pick, one reading of the plain area, its two nearest codes added, palette screen open. */
    private fun palette() = home().also { vm ->
        vm.onPhotoPicked(TestPhotos.save(rule.activity, TestPhotos.photo(rule.activity, "TARGET-8.dat", markers = true)))
        wait { vm.state.value.screen == Screen.PICK }
        // A point 50 px inside the plain area, whose reading gives the two entries added below.
        vm.readAt(TestPhotos.PLAIN_X + 50, TestPhotos.PLAIN_Y + 50)
        wait { vm.state.value.reading != null }
        vm.addCurrentToPalette(0)
        vm.addCurrentToPalette(1)
        vm.openPalette()
        rule.waitForIdle()
    }

    /** Save image → ColorPick_<time>.png in Pictures/ColorPick and a toast; Share → chooser with the PNG and the codes. */
    @Test fun saveImageAndShare() {
        val vm = palette()
        node(str(R.string.palette_save_named)).performClick()
        assertEquals(str(R.string.palette_saved), ShadowToast.getTextOfLatestToast())
        val cr = rule.activity.contentResolver
        // Only one image has been inserted, so the first row is the saved PNG. Columns are read by
        // index in projection order: name, relative path, id.
        cr.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media.DISPLAY_NAME, Media.RELATIVE_PATH, Media._ID), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertNotNull(BitmapFactory.decodeStream(cr.openInputStream(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, it.getLong(2)))))
            // The name must be ColorPick_ followed by eight digits, an underscore, six digits and
            // .png.
            assertTrue(it.getString(0), Regex("ColorPick_\\d{8}_\\d{6}\\.png").matches(it.getString(0)))
            // trimEnd accepts RELATIVE_PATH with or without a trailing slash.
            assertEquals("Pictures/ColorPick", it.getString(1).trimEnd('/'))
        }
        node(str(R.string.palette_share)).performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(AUTHORITY, uri.authority)
        // Opening the stream shows that the FileProvider URI resolves to a decodable image.
        assertNotNull(BitmapFactory.decodeStream(cr.openInputStream(uri)))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text must hold every palette code, and the failure message prints the text.
        vm.state.value.palette.forEach { assertTrue(text, text.contains(it.ncsCode)) }
    }

    /** Two saved palettes (one named with '/') list newest first with counts, load back, long-press deletes. */
    @Test fun savedPalettesListLoadDelete() {
        val vm = palette()
        val full = vm.state.value.palette
        vm.savePalette("walls/north")
        // The 20 ms pause makes "hall" strictly newer than "walls/north", so newest-first order is
        // defined.
        Thread.sleep(20)
        // Removing one colour leaves the second save with 1 colour against the first's 2, which
        // the counts check below.
        vm.removeFromPalette(full[0].id)
        vm.savePalette("hall")
        rule.runOnIdle { vm.goHome() }
        node(str(R.string.home_load_palette)).performScrollTo().performClick()
        // Newest first: "hall" with 1 colour before "walls/north" with 2, and the '/' survives in
        // the name.
        assertEquals(listOf("hall" to 1, "walls/north" to 2), vm.state.value.savedPalettes.map { it.name to it.count })
        node(str(R.string.palette_colors_count, 2), true).assertExists()
        node("walls/north").performClick()
        rule.waitForIdle()
        assertEquals(Screen.PALETTE, vm.state.value.screen)
        // Entries are compared in order by code and both Lab values only.
        assertEquals(full.map { Triple(it.ncsCode, it.ncsLab, it.measuredLab) }, vm.state.value.palette.map { Triple(it.ncsCode, it.ncsLab, it.measuredLab) })
        rule.runOnIdle { vm.openLoadPalette() }
        // A long press opens a delete confirmation titled with the palette's name.
        node("hall").performTouchInput { longClick() }
        node(str(R.string.load_delete, "hall")).assertExists()
        node(str(R.string.delete)).performClick()
        node("hall").assertDoesNotExist()
        assertEquals(listOf("walls/north"), vm.state.value.savedPalettes.map { it.name })
    }

    /** The guide button opens the guide of the current language (IT after the toggle); a toast when no app can. */
    @Test fun quickGuide() {
        val vm = home()
        val lang0 = vm.state.value.language
        try {
            // Taps the language button until the cycle reaches IT, whatever language the previous
            // test left.
            while (vm.state.value.language != AppLanguage.IT) node(vm.state.value.language.shortLabel).performClick()
            val guide = node("Guida rapida").performScrollTo()
            guide.performClick()
            val view = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(AUTHORITY, view.data!!.authority)
            val html = rule.activity.contentResolver.openInputStream(view.data!!)!!.reader().readText()
            assertTrue(html, html.contains("Appoggia il color checker"))
            app.checkActivities(true) // no viewer: startActivity throws ActivityNotFoundException
            guide.performClick()
            assertEquals("Nessuna app può aprire la guida", ShadowToast.getTextOfLatestToast())
        } finally {
            vm.setLanguage(lang0) // the language persists into later tests
        }
    }
}
