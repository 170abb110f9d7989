/*
 * Drives MainActivity's camera flow end to end under Robolectric. Each test points the capture at
 * an image file through a system property and taps through the Compose UI by string resource. It
 * then checks the AppViewModel state that the taps produced. The helpers wait up to 60 seconds for
 * a text to appear before clicking it, because capture and calibration finish asynchronously. The
 * property is process-wide, so it is cleared after every test and the next test starts with no
 * scene.
 */
package com.valmerel.colorpick.ui

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valmerel.colorpick.MainActivity
import com.valmerel.colorpick.R
import com.valmerel.colorpick.TestPhotos
import com.valmerel.colorpick.core.CheckerModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The camera screen, its shot (CameraX stand-in) and the two-shot flow. */
@RunWith(AndroidJUnit4::class)
class CameraTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx get() = rule.activity
    /**
     * Fetched through the activity's ViewModelProvider each time, so it is the same instance the
     * screens use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    @After fun clearScene() { System.clearProperty(SCENE) }

    /**
     * Uses onAllNodes so that zero matches gives false instead of throwing.
     */
    private fun has(id: Int) = rule.onAllNodesWithText(ctx.getString(id)).fetchSemanticsNodes().isNotEmpty()
    private fun await(c: () -> Boolean) = rule.waitUntil(60_000, c)
    private fun tap(id: Int) { await { has(id) }; rule.onNodeWithText(ctx.getString(id)).performClick() }
    /**
     * The capture copies whichever file this property names at that moment, so a test can change
     * the scene between shots.
     */
    private fun scene(b: Bitmap) { System.setProperty(SCENE, TestPhotos.save(ctx, b, "scene.png").path!!) }
    private fun open(grant: Boolean = true) {
        // Without the grant, the camera screen shows its permission prompt instead of the shutter,
        // as the third test checks.
        if (grant) shadowOf(ctx.application).grantPermissions(Manifest.permission.CAMERA)
        await { has(R.string.home_start) }
        rule.onNodeWithText(ctx.getString(R.string.home_start)).performScrollTo().performClick()
    }

    @Test fun singleShotCalibratesOnAnyCheckerElseCorners() {
        scene(TestPhotos.photo(ctx, "CC silicone.dat"))
        open(); tap(R.string.camera_capture)
        await { has(R.string.pick_hint) } // an S1 card from the camera calibrates at once
        assertEquals(CheckerModel.S1, vm.state.value.calibration!!.model)
        scene(TestPhotos.photo(ctx))
        tap(R.string.pick_new_photo); tap(R.string.camera_capture)
        await { has(R.string.corners_title) }
        assertTrue(vm.state.value.cornersAreDefault)
    }

    @Test fun twoShotsCalibrateOnCheckerReadOnSurface() {
        // V8: its markers are found anywhere; the S1 card sits outside the CHECKER_ONLY search
        scene(TestPhotos.photo(ctx, "TARGET-8.dat", markers = true))
        open(); tap(R.string.mode_two); tap(R.string.camera_capture)
        await { has(R.string.camera_hint_surface) }
        tap(R.string.camera_retake_checker)
        await { has(R.string.camera_hint_checker) }
        tap(R.string.camera_capture)
        await { has(R.string.camera_hint_surface) }
        scene(TestPhotos.photo(ctx, cast = floatArrayOf(0.5f, 1f, 1.5f))) // PLAIN -> 100,120,90
        tap(R.string.camera_capture)
        await { has(R.string.pick_hint) }
        val s = vm.state.value
        // Two-shot mode keeps the checker photo apart from the surface photo, so the reading below
        // must come from the second shot.
        assertNotSame(s.checkerPhoto, s.photo)
        // The centre of the plain square, where the two scenes differ.
        val c = TestPhotos.PLAIN_X + TestPhotos.PLAIN_SIDE / 2
        vm.readAt(c, c)
        await { vm.state.value.reading != null }
        val rgb = vm.state.value.reading!!.srgb
        assertEquals(CheckerModel.V8, s.calibration!!.model)
        assertEquals(100f, rgb.r.toFloat(), 8f) // the checker photo has 200 there
        assertEquals(90f, rgb.b.toFloat(), 8f)
    }

    @Test fun withoutPermissionGrantShowsAndFailedShotFreesShutter() {
        open(grant = false)
        await { has(R.string.camera_permission_grant) }
        assertFalse(has(R.string.camera_capture))
        rule.onNodeWithText(ctx.getString(R.string.back)).performClick()
        open() // no scene set: the stand-in reports an error
        tap(R.string.camera_capture)
        val shutter = rule.onNodeWithText(ctx.getString(R.string.camera_capture))
        shutter.assertIsNotEnabled()
        // The shutter is disabled while a shot is in flight and must come back once the error is
        // reported.
        await { runCatching { shutter.assertIsEnabled() }.isSuccess }
        assertEquals(Screen.CAMERA, vm.state.value.screen)
    }

    private companion object { const val SCENE = "colorpick.camera.scene" }
}
