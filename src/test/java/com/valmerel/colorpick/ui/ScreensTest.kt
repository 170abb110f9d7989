/*
 * Walks the home, pick, palette and load screens of MainActivity under Robolectric in a fixed
 * 600x1024 dp hdpi window. It reads state from AppViewModel and expected texts from resources in
 * the app's current language. Most tests reach the pick screen through toPick, which hands a V8
 * photo straight to the view model so calibration happens at once. They then tap photo positions
 * from box and pixelAt, which redo the Fit placement and zoom so each tap can be checked against
 * the pixel it reads. Tests that change persisted choices (the language, saved palettes) restore
 * them in finally blocks, because those outlive the test.
 */
package com.valmerel.colorpick.ui

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valmerel.colorpick.MainActivity
import com.valmerel.colorpick.R
import com.valmerel.colorpick.TestPhotos
import com.valmerel.colorpick.TestPhotos.H
import com.valmerel.colorpick.TestPhotos.W
import com.valmerel.colorpick.core.PaletteStore
import com.valmerel.colorpick.core.Reading
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The home, pick, palette and load screens, the language toggle and the back arrow, through MainActivity. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h1024dp-hdpi")
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val state get() = vm.state.value

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    // The view model's Application: under Robolectric the default factory keeps the JVM's first one.
    private val vmApp get() = vm.getApplication<Application>()

    /**
     * Resolves a string in the given language through a configuration context with that locale.
     * Expected texts therefore follow the app's language toggle, not the device locale, and
     * default to the app's current language.
     */
    private fun s(id: Int, vararg a: Any, lang: String = state.language.tag) = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale(lang)) }).getString(id, *a)
    private fun until(ms: Long = 30_000, c: () -> Boolean) {
        rule.waitUntil(ms) { rule.waitForIdle(); c() } // waitForIdle runs the main looper too
        // A final idle pass lets the screen settle after the condition first turns true.
        rule.waitForIdle()
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Limits the match to clickable nodes inside a dialog, since the same word can also appear on
     * the screen behind it.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()) and hasClickAction())
    private fun back() = rule.onNodeWithContentDescription(s(R.string.back)).performClick()
    /**
     * Sends a back press through the dispatcher, as the system key would, to test that path apart
     * from the arrow.
     */
    private fun backKey() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun at(screen: Screen, text: Int) {
        rule.waitForIdle()
        assertEquals(screen, state.screen)
        rule.onNodeWithText(s(text)).assertExists()
    }

    /** A V8 photo from the gallery: it calibrates at once and opens the pick screen. */
    private fun toPick(cast: FloatArray? = null) {
        until(60_000) { state.ready }
        val uri = TestPhotos.save(app, TestPhotos.photo(app, "TARGET-8.dat", markers = true, cast = cast))
        rule.runOnUiThread { vm.onPhotoPicked(uri) }
        until { state.screen == Screen.PICK }
    }

    /** The photo's box on the pick screen (root px): under the header row, above the results panel. */
    private fun box(): Rect {
        val head = rule.onNodeWithContentDescription(s(R.string.back)).fetchSemanticsNode().boundsInRoot
        val panel = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .fetchSemanticsNode().boundsInRoot
        val dp = rule.density.density
        // The photo's left edge is 16 dp left of the back button and its top 8 dp below it. The
        // scrollable results panel gives the right and bottom edges.
        return Rect(head.left - 16 * dp, head.bottom + 8 * dp, panel.right, panel.top)
    }

    /** The photo pixel under root point [p]: ContentScale.Fit in [b], zoom [z] about its centre, no pan. */
    private fun pixelAt(b: Rect, p: Offset, z: Float = 1f): Offset {
        // The Fit scale is the smaller of the two ratios, so the whole photo shows inside b.
        val k = minOf(b.width / W, b.height / H)
        val c = Offset(b.width / 2, b.height / 2)
        // Undoes the zoom about the box centre by dividing the offset from the centre by z. With z
        // = 8, a tap 160 px right and 120 px below the centre lands 20 and 15 px from it.
        val q = c + (p - b.topLeft - c) / z
        // Removes the letterbox margin on each axis and divides by the scale to get photo pixels.
        return Offset((q.x - (b.width - W * k) / 2) / k, (q.y - (b.height - H * k) / 2) / k)
    }

    /** A single tap on the photo (it fires after the double-tap timeout); gives the new reading. */
    private fun tap(p: Offset): Reading {
        val old = state.reading
        rule.onRoot().performTouchInput { click(p) }
        // Advances the clock 500 ms, past the double-tap timeout, so the tap is not held back as
        // the first half of a double tap.
        rule.mainClock.advanceTimeBy(500)
        // Waits on identity, so even a reading equal to the old one counts as new.
        until { state.reading !== old }
        return state.reading!!
    }

    private fun assertReads(r: Reading, px: Offset) {
        // Allows 1.5 px either way for rounding between screen and photo pixels.
        assertEquals(px.x, r.x.toFloat(), 1.5f)
        assertEquals(px.y, r.y.toFloat(), 1.5f)
    }

    /** Pick screen, a tap, add the chosen match, choose the second alternative and add it too. */
    private fun fillPalette(): Reading {
        toPick()
        val r = tap(box().let { it.topLeft + Offset(it.width * .3f, it.height * .25f) })
        click(s(R.string.result_add))
        // Tapping the second match's code selects it before the second add.
        click(r.matches[1].color.code)
        click(s(R.string.result_add))
        until { state.palette.size == 2 }
        return r
    }

    @Test fun languageToggleCyclesEveryTextAndTheChoiceSurvivesARestart() {
        until(60_000) { state.ready }
        // Keeps the Application whose preferences store the language, so the finally block can
        // restore it after the restart.
        val vmApp0 = vmApp // its prefs hold the choice
        val start = state.language
        val cycle = listOf(AppLanguage.IT, AppLanguage.EN, AppLanguage.ZH)
        var lang = start
        try {
            // Four taps go once round the three-language cycle and one step further, checking two
            // home texts in each language before tapping.
            repeat(4) {
                rule.onNodeWithText(s(R.string.home_title, lang = lang.tag)).assertExists()
                rule.onNodeWithText(s(R.string.home_load_palette, lang = lang.tag)).assertExists()
                click(lang.shortLabel)
                // From ZH at index 2, (2 + 1) % 3 gives 0, back to IT.
                lang = cycle[(cycle.indexOf(lang) + 1) % 3]
            }
            assertEquals(lang, state.language)
            // A restart: the activity and its view model go, a new one reads the saved choice.
            rule.activityRule.scenario.close()
            ActivityScenario.launch(MainActivity::class.java).use {
                val load = s(R.string.home_load_palette, lang = lang.tag)
                until(60_000) { rule.onAllNodes(hasText(load)).fetchSemanticsNodes().isNotEmpty() }
                // The language button shows the saved language's label.
                rule.onNodeWithText(lang.shortLabel).assertExists()
                click(load)
                rule.onNodeWithContentDescription(s(R.string.back, lang = lang.tag)).assertExists()
            }
        } finally {
            AppLanguage.save(vmApp0, start) // the choice would persist into later tests
        }
    }

    @Test fun logoOpensTheMakersPageInABrowser() {
        rule.onNodeWithContentDescription("Chromaworks").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data!!.scheme)
    }

    @Test fun backArrowAndBackKeyGoWhereTheModelSays() {
        until(60_000) { state.ready }
        // Each loop runs once with the on-screen arrow and once with the dispatcher back press.
        for (goBack in listOf(::back, ::backKey)) {
            click(s(R.string.home_load_palette))
            at(Screen.LOAD_PALETTE, R.string.load_title)
            goBack()
            at(Screen.HOME, R.string.home_title)
        }
        toPick()
        // The arrow is filled with the brand blue, clipped to its rounded corners.
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val arrow = rule.onNodeWithContentDescription(s(R.string.back)).fetchSemanticsNode().boundsInWindow
        // The pixel two inside the left edge at mid-height must be exactly brand blue. The
        // top-left corner pixel must not be, because the rounded clip cuts it off.
        assertEquals(brandBlue.toArgb(), shot.getPixel(arrow.left.toInt() + 2, arrow.center.y.toInt()))
        assertTrue(shot.getPixel(arrow.left.toInt(), arrow.top.toInt()) != brandBlue.toArgb())
        for (goBack in listOf(::back, ::backKey)) {
            click(s(R.string.pick_palette, 0))
            at(Screen.PALETTE, R.string.palette_title)
            goBack()
            at(Screen.PICK, R.string.pick_hint)
        }
        back()
        at(Screen.HOME, R.string.home_title)
        toPick()
        backKey()
        at(Screen.HOME, R.string.home_title)
        // Back on the home screen finishes the activity instead of staying.
        backKey()
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun tapReadsThePixelUnderTheFingerAtZoomOneAfterAPinchAndAfterADoubleTap() {
        toPick()
        var b = box()
        val p1 = b.topLeft + Offset(b.width * .3f, b.height * .25f)
        val r = tap(p1)
        assertReads(r, pixelAt(b, p1))
        click("▸ " + s(R.string.result_details))
        rule.onNodeWithText("${s(R.string.details_hex)}: ${r.srgb.hex}").assertExists()
        b = box() // the results panel has grown
        // A symmetric pinch far past 8x: zoom clamps at 8, the centroid (pan) stays put.
        rule.onRoot().performTouchInput {
            val c = b.center
            // Each finger moves from 10 px to 300 px off centre, a 30x spread well past the 8x
            // limit. The centroid stays at c, so no pan is added.
            pinch(c - Offset(10f, 0f), c - Offset(300f, 0f), c + Offset(10f, 0f), c + Offset(300f, 0f))
        }
        val p2 = b.center + Offset(160f, 120f)
        // pixelAt with z = 8 expects the zoom clamped at 8 about the centre.
        assertReads(tap(p2), pixelAt(b, p2, 8f))
        // A double tap resets the zoom, so p3 is checked at zoom 1.
        rule.onRoot().performTouchInput { doubleClick(b.center) }
        b = box()
        val p3 = b.topLeft + Offset(b.width * .7f, b.height * .6f)
        assertReads(tap(p3), pixelAt(b, p3))
    }

    @Test fun calibrationWarningOnlyWhenMeanDeltaEIsOverTheLimit() {
        // A clean photo, then an overexposed one (clipped patches): one each side of the limit.
        val means = listOf(null, floatArrayOf(2f, 2f, 2f)).map { cast ->
            toPick(cast)
            val mean = state.calibration!!.meanDeltaE
            // The warning text embeds the mean itself, so it is looked up with that value.
            val warning = rule.onNodeWithText(s(R.string.pick_warning_calibration, mean))
            if (mean > CALIBRATION_WARNING_DE) warning.assertExists() else warning.assertDoesNotExist()
            back()
            mean
        }
        // Both sides of the limit must be reached, or the check above would cover only one branch.
        assertTrue(means[0] <= CALIBRATION_WARNING_DE && means[1] > CALIBRATION_WARNING_DE)
    }

    @Test fun addingPutsTheChosenMatchWithTheMeasuredColourInThePalette() {
        val r = fillPalette()
        rule.onNodeWithText(s(R.string.result_added)).assertExists()
        rule.onNodeWithText(s(R.string.pick_palette, 2)).assertExists()
        assertEquals(r.matches.take(2).map { it.color.code }, state.palette.map { it.ncsCode })
        // Both entries keep the measured Lab of the single reading, while their codes differ.
        assertEquals(listOf(r.lab, r.lab), state.palette.map { it.measuredLab })
    }

    @Test fun paletteEntryIsRemovedAndANewPaletteEmptiesItAfterTheirDialogs() {
        val codes = fillPalette().matches.map { it.color.code }
        click(s(R.string.pick_palette, 2))
        // Palette entries show their code after "NCS ", and a long press asks to delete that one.
        rule.onNodeWithText("NCS ${codes[1]}").performTouchInput { longClick() }
        rule.onNodeWithText(s(R.string.palette_delete_color, codes[1])).assertExists()
        inDialog(s(R.string.delete)).performClick()
        until { state.palette.size == 1 }
        rule.onNodeWithText("NCS ${codes[1]}").assertDoesNotExist()
        rule.onNodeWithText("NCS ${codes[0]}").assertExists()
        click(s(R.string.palette_new))
        rule.onNodeWithText(s(R.string.palette_new_confirm)).assertExists()
        // The confirm button shares the palette_new label, so it is found inside the dialog.
        inDialog(s(R.string.palette_new)).performClick()
        until { state.palette.isEmpty() }
        rule.onNodeWithText(s(R.string.palette_empty)).assertExists()
    }

    @Test fun namedSaveCutsAt60WarnsOnAnotherPalettesNameAndIsListed() {
        val store = PaletteStore(vmApp.filesDir) // where the app keeps them
        // A palette named Other exists before the dialog opens, so typing that name must raise the
        // overwrite warning.
        store.save("Other", emptyList())
        try {
            fillPalette()
            click(s(R.string.pick_palette, 2))
            click(s(R.string.palette_save))
            val field = rule.onNode(hasSetTextAction())
            field.performTextInput("x".repeat(70))
            // Seventy characters are typed, and only the first 60 are kept.
            field.assert(hasText("x".repeat(60)))
            field.performTextClearance()
            field.performTextInput("Other")
            rule.onNodeWithText(s(R.string.palette_overwrite)).assertExists()
            field.performTextClearance()
            // Leading and trailing spaces are trimmed, so the saved name is "Mine".
            field.performTextInput("  Mine ")
            rule.onNodeWithText(s(R.string.palette_overwrite)).assertDoesNotExist()
            inDialog(s(R.string.save)).performClick()
            until { state.paletteName == "Mine" }
            assertEquals(s(R.string.palette_saved_named, "Mine"), ShadowToast.getTextOfLatestToast())
            // Two backs: palette to pick, then pick to home.
            back()
            back()
            click(s(R.string.home_load_palette))
            rule.onNodeWithText("Mine").assertExists()
            rule.onNodeWithText("Other").assertExists()
        } finally {
            // Both files are removed so later tests do not list them.
            store.delete("Other")
            store.delete("Mine")
        }
    }
}
