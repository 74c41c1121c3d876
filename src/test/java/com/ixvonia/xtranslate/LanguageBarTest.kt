/*
 * Checks the language picker on the Type tab: choosing from the menu, swapping the pair, and
 * pinning a favourite so it rises above Arabic (UAE), which otherwise stands above German. It also
 * checks that the pin and the choices survive recreating the activity. A separate Settings
 * instance reads the stored values back to confirm what the app wrote.
 */
package com.ixvonia.xtranslate

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixvonia.xtranslate.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageBarTest {
    @get:Rule val app = AppRule()

    /**
     * Requiring a popup ancestor tells a menu entry apart from the same label on the bar's own
     * button.
     */
    private fun inMenu(text: String) = app.compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    /** Whether [first] stands above [second] in the open menu. */
    private fun above(first: String, second: String) =
        inMenu(first).getUnclippedBoundsInRoot().top < inMenu(second).getUnclippedBoundsInRoot().top

    @Test
    fun choosesSwapsAndPinsFavouritesAcrossARestart() {
        app.tab("Type")
        app.text("🇺🇸  English").performClick()
        inMenu("🇫🇷  French").performScrollTo().performClick()
        // English was the source and French has just replaced it, so the pair is French to
        // Japanese, and swapping makes it Japanese to French.
        app.compose.onNodeWithContentDescription("Swap languages").performClick()
        app.compose.waitForIdle()
        val settings = Settings(app.context)
        assertEquals("ja" to "fr", settings.sourceLanguage to settings.targetLanguage)

        app.text("🇯🇵  Japanese").performClick()
        assertTrue(above("🇦🇪  Arabic (UAE)", "🇩🇪  German"))
        // Tapping the item whose content description is German pins it, which moves German above
        // Arabic (UAE).
        app.compose.onNodeWithContentDescription("German").performClick()
        assertTrue(above("🇩🇪  German", "🇦🇪  Arabic (UAE)"))
        inMenu("🇩🇪  German").performClick()
        assertEquals("de", settings.sourceLanguage)

        // After the activity is recreated, the pin must come back from storage, so German is
        // expected first in the other side's menu too.
        app.compose.activityRule.scenario.recreate()
        app.tab("Type")
        app.text("🇫🇷  French").performClick()
        assertTrue(above("🇩🇪  German", "🇦🇪  Arabic (UAE)"))
        assertEquals(setOf("de"), settings.favoriteLanguages)
    }
}
