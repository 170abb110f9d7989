package com.valmerel.colorpick.core

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valmerel.colorpick.ColorPickApplication
import com.valmerel.colorpick.TestPhotos
import com.valmerel.colorpick.TestPhotos.GRID
import com.valmerel.colorpick.TestPhotos.PLAIN
import com.valmerel.colorpick.core.CheckerFrame.Layout.SINGLE
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The engine as AppViewModel builds it, on photos made in code. */
@RunWith(AndroidJUnit4::class)
class EngineTest {
    private val app = ApplicationProvider.getApplicationContext<ColorPickApplication>()
    private val data = runBlocking { app.awaitDataReady() }
    private val engine = ColorPickEngine(data, app.cacheDir)
    private val s1 = CheckerModel.S1.targetFile
    private fun de(a: LabColor, b: LabColor) = NativeBridge.deltaE2000(a, b)
    private fun readPlain(photo: Bitmap) =
        engine.read(photo, TestPhotos.PLAIN_X + 100, TestPhotos.PLAIN_Y + 100)!!

    @Test fun s1PhotoCalibratesAndReadsPlainColourEvenUnderACast() {
        val truth = ColorMath.srgbToLab(PLAIN[0], PLAIN[1], PLAIN[2])
        for (cast in listOf(null, floatArrayOf(1f, 0.8f, 0.6f))) {
            val photo = TestPhotos.photo(app, s1, cast = cast)
            val found = engine.findChecker(photo, SINGLE)!!
            assertEquals(CheckerModel.S1, found.model)
            val cal = engine.calibrate(photo, found.corners, found.model)!!
            assertTrue("${cal.meanDeltaE}", cal.meanDeltaE < 2f)
            val r = readPlain(photo)
            assertTrue("${r.lab}", de(r.lab, truth) < 3f)
            assertEquals(4, r.matches.size)
            assertTrue(r.matches.zipWithNext().all { (a, b) -> a.deltaE00 <= b.deltaE00 })
        }
    }

    @Test fun findCheckerTriesMarkersFirstThenGridThenNull() {
        // A V8 card that also carries the S1 header strip (so the grid search alone finds it as S1): markers win.
        val v8 = TestPhotos.photo(app, CheckerModel.V8.targetFile, markers = true).copy(Bitmap.Config.ARGB_8888, true)
        Canvas(v8).drawRect(GRID[0], GRID[1] - TestPhotos.P, GRID[2], GRID[1], Paint().apply { color = -1 })
        val found = engine.findChecker(v8, SINGLE)!!
        assertEquals(CheckerModel.V8, found.model)
        found.corners.forEachIndexed { i, v -> assertEquals(GRID[i], v, 2f) }
        assertNull(engine.findChecker(TestPhotos.photo(app), SINGLE))
    }

    @Test fun failedCalibrationReturnsNullAndKeepsThePreviousOne() {
        val photo = TestPhotos.photo(app, s1)
        engine.calibrate(photo, GRID, CheckerModel.S1)!!
        val before = readPlain(photo).lab
        val outside = floatArrayOf(-50f, -50f, 900f, -50f, 900f, 1100f, -50f, 1100f)
        val onBackground = floatArrayOf(600f, 50f, 750f, 50f, 750f, 140f, 600f, 140f)
        for (c in listOf(outside, onBackground)) assertNull(engine.calibrate(photo, c, CheckerModel.S1))
        assertEquals(before, readPlain(photo).lab)
    }

    @Test fun spectraReplaceStoredLabAndNearestIsSortedAndCounted() {
        val f = File(app.cacheDir, "t.db").apply { delete() }
        fun blob(v: Float, n: Int) = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(n) { putFloat(v) } }.array()
        SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE pigments(name TEXT, L REAL, a REAL, b REAL, spectrum BLOB)")
            db.execSQL("INSERT INTO pigments VALUES('flat', 10, 20, 30, ?), ('short', 40, 5, 5, ?)",
                arrayOf(blob(0.5f, 701), blob(0.5f, 100)))
        }
        val db = NcsDatabase(f.path, "${data}/illuminants/D65.dat", "${data}/functions/colorimetry/CIE64.dat")
        val byName = db.nearest(LabColor(50f, 0f, 0f), 2).associate { it.color.code to it.color.lab }
        // Flat reflectance 0.5: Y = 0.5, L* = 116 * 0.5^(1/3) - 16, neutral.
        assertTrue("${byName["flat"]}", de(byName["flat"]!!, LabColor(76.07f, 0f, 0f)) < 0.1f)
        assertEquals(LabColor(40f, 5f, 5f), byName["short"])

        val target = LabColor(60f, 20f, 10f)
        val all = engine.ncs.nearest(target, engine.ncs.size)
        assertEquals(engine.ncs.size, all.size)
        assertEquals(all.sortedBy { it.deltaE00 }, all)
        assertEquals(all.take(3), engine.ncs.nearest(target, 3))
    }
}
