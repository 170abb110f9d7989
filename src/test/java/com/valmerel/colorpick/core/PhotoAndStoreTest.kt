package com.valmerel.colorpick.core

import android.graphics.Bitmap
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valmerel.colorpick.MainActivity
import com.valmerel.colorpick.R
import com.valmerel.colorpick.ui.AppViewModel
import com.valmerel.colorpick.ui.Screen
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PhotoAndStoreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun wait(c: () -> Boolean) = rule.waitUntil(60_000) { rule.waitForIdle(); c() }
    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { abs((a shr it and 255) - (b shr it and 255)) < 40 }

    /** Photo loading: a non-image gives the error dialog at home (OK clears it); an EXIF-rotated JPEG loads upright. */
    @Test fun galleryPhotoErrorThenUprightJpeg() {
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        wait { vm.state.value.ready }
        val dir = rule.activity.cacheDir
        vm.onPhotoPicked(Uri.fromFile(File(dir, "bad.jpg").apply { writeText("not an image") }))
        val err = rule.activity.getString(R.string.error_photo)
        wait { vm.state.value.errorMsg != null }
        assertEquals(Screen.HOME, vm.state.value.screen)
        rule.onNodeWithText(err).assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(err).assertDoesNotExist()
        // stored 200x100 with a red top-left quadrant; ROTATE_90 makes it 100x200, red at the top right
        val px = IntArray(200 * 100) { if (it % 200 < 100 && it / 200 < 50) Color.RED else Color.BLUE }
        val jpg = File(dir, "rot.jpg")
        jpg.outputStream().use { Bitmap.createBitmap(px, 200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
        ExifInterface(jpg).run { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }
        vm.onPhotoPicked(Uri.fromFile(jpg))
        wait { vm.state.value.screen == Screen.CORNERS }
        val p = vm.state.value.photo!!
        assertEquals(100 to 200, p.width to p.height)
        assertTrue(near(Color.RED, p.getPixel(75, 25)) && near(Color.BLUE, p.getPixel(25, 25)) && near(Color.BLUE, p.getPixel(75, 150)))
    }

    /** ColorPickEngine.read's average: a square across a two-colour boundary; a corner square keeps only the pixels inside. */
    @Test fun averageAcrossBoundaryAndClippedAtCorner() {
        val a = Color.rgb(200, 100, 0)
        val b = Color.rgb(0, 50, 250)
        val photo = Bitmap.createBitmap(IntArray(400) { if (it % 20 < 10) a else b }, 20, 20, Bitmap.Config.ARGB_8888)
        // x 8..12: two columns a, three b
        assertArrayEquals(floatArrayOf(80f, 70f, 150f), PointReader.averageRgb(photo, 10, 5, 5), 0.01f)
        // x, y 0..14: ten columns a, five b
        assertArrayEquals(floatArrayOf(2000f / 15, 1250f / 15, 1250f / 15), PointReader.averageRgb(photo, 0, 0, 30), 0.01f)
    }

    /** PaletteStore rules: a missing palette loads null; saving under an existing name replaces it; ids from firstId. */
    @Test fun storeMissingAndOverwrite() {
        val store = PaletteStore(rule.activity.filesDir)
        assertNull(store.load("none", 1))
        val c = PaletteColor(1, "S 1050-Y90R", LabColor(50.5f, 10f, 20f), 1.5f, LabColor(51f, 9f, 21.25f))
        store.save("x/y", listOf(c, c))
        store.save("x/y", listOf(c))
        assertEquals(listOf("x/y" to 1), store.list().map { it.name to it.count })
        assertEquals(listOf(c.copy(id = 7)), store.load("x/y", 7))
    }
}
