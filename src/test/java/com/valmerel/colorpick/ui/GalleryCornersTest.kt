/*
 * Exercises the gallery route into calibration and the corners screen through MainActivity under
 * Robolectric. The window is fixed at 400x800 dp, so screen positions computed from node bounds
 * stay stable. Photos come from TestPhotos and reach the view model either as a real activity
 * result or by a direct call to onPhotoPicked. The tests then read AppViewModel state to see
 * whether the photo calibrated at once or stopped on the corners screen for manual adjustment.
 */
package com.valmerel.colorpick.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valmerel.colorpick.MainActivity
import com.valmerel.colorpick.R
import com.valmerel.colorpick.TestPhotos
import com.valmerel.colorpick.TestPhotos.GRID
import com.valmerel.colorpick.core.CheckerFrame
import com.valmerel.colorpick.core.CheckerModel.S1
import com.valmerel.colorpick.core.CheckerModel.V8
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The gallery photo and the corners screen, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h800dp")
class GalleryCornersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity
    private val vm get() = ViewModelProvider(act)[AppViewModel::class.java]
    private val s get() = vm.state.value
    private fun until(c: () -> Boolean) = rule.waitUntil(30_000, c)
    private fun str(id: Int) = act.getString(id)
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Markers are drawn only when the file is V8's target.
     */
    private fun photo(file: String? = null) = TestPhotos.photo(act, file, markers = file == V8.targetFile)

    /** Answers the gallery picker with [photo]; waits for the corners screen. */
    private fun pick(photo: Bitmap) {
        until { s.ready }
        val uri = TestPhotos.save(act, photo, "${photo.hashCode()}.png")
        // runOnIdle calls it on the main thread once Compose is idle.
        rule.runOnIdle { vm.onPhotoPicked(uri) }
        until { s.screen == Screen.CORNERS }
    }

    @Test fun galleryButtonWithV8PhotoCalibratesAtOnce() {
        until { s.ready }
        tap(str(R.string.home_gallery))
        // The gallery button started an activity for result, and its request intent is needed to
        // send the answer back.
        val req = shadowOf(act).nextStartedActivityForResult
        val uri = TestPhotos.save(act, photo(V8.targetFile), "v8.png")
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { s.screen == Screen.PICK }
        assertEquals(V8, s.calibration!!.model)
    }

    @Test fun galleryS1OrNoCardOpensCorners() {
        pick(photo(S1.targetFile))
        // An S1 photo lands on the corners screen with the detected grid, within 1 of GRID in each
        // coordinate.
        assertArrayEquals(GRID, s.corners, 1f)
        pick(photo())
        // With no card, the corners are exactly the default single-layout frame for the photo's
        // size.
        assertArrayEquals(CheckerFrame.corners(TestPhotos.W, TestPhotos.H, CheckerFrame.Layout.SINGLE), s.corners, 0f)
    }

    @Test fun draggedCornerRefineModelsAndConfirm() {
        pick(photo(S1.targetFile))
        // Drag the top-left handle up and left: the hint text ends and Retake begins 16dp off the canvas.
        val pad = 16 * rule.density.density
        val top = rule.onNodeWithText(str(R.string.corners_hint)).fetchSemanticsNode().boundsInRoot.bottom + pad
        val bottom = rule.onNodeWithText(str(R.string.corners_retake)).fetchSemanticsNode().boundsInRoot.top - pad
        val width = rule.onRoot().fetchSemanticsNode().boundsInRoot.width
        // ImageFit maps the photo's first corner (GRID[0], GRID[1]) into the canvas that lies
        // between those two texts. Adding the canvas top turns that into root coordinates.
        val p = ImageFit.of(width, bottom - top, TestPhotos.W, TestPhotos.H).toScreen(GRID[0], GRID[1]) + Offset(0f, top)
        rule.onRoot().performTouchInput { swipe(p, p - Offset(40f, 40f)) }
        // V8 refine fails on an S1 photo: the dragged corners are kept and flagged.
        tap(V8.label)
        tap(str(R.string.corners_refine))
        // Waits on cornersAreDefault, which the failed refine sets while keeping the dragged
        // corners.
        until { s.cornersAreDefault }
        rule.onNodeWithText(str(R.string.corners_refine_failed)).assertExists()
        val c = s.corners!!
        // The message prints all corners if the first one did not move at least 20 pixels up and
        // left. The other three corners (indices 2 to 7) must be untouched.
        assertTrue(c.toList().toString(), c[0] < GRID[0] - 20 && c[1] < GRID[1] - 20)
        assertArrayEquals(GRID.copyOfRange(2, 8), c.copyOfRange(2, 8), 0f)
        // S1 refine finds the grid from the dragged corners; Confirm calibrates.
        tap(S1.label)
        tap(str(R.string.corners_refine))
        // Refine is done once the first x coordinate snaps back exactly to the grid.
        until { s.corners!![0] == GRID[0] }
        rule.onNodeWithText(str(R.string.corners_refine_failed)).assertDoesNotExist()
        tap(str(R.string.corners_confirm))
        until { s.screen == Screen.PICK }
        assertEquals(S1, s.calibration!!.model)
    }

    @Test fun failedCalibrationStaysOnCornersThenRetakeOpensCamera() {
        pick(photo()) // no card: the default frame lies on the plain background, a singular fit
        tap(str(R.string.corners_confirm))
        // A failed calibration shows an error dialog rather than leaving the screen.
        until { s.errorMsg != null }
        assertEquals(Screen.CORNERS, s.screen)
        rule.onNodeWithText(str(R.string.error_calibration)).assertExists()
        // Dismisses that dialog so the Retake button can be tapped.
        tap("OK")
        tap(str(R.string.corners_retake))
        until { s.screen == Screen.CAMERA }
    }
}
