/*
 * Drives the Settings tab through Compose under Robolectric: it adds, picks, renames and removes
 * key profiles, saves voice and model choices, and runs the update check. Each UI step is checked
 * against what was stored, read back through Settings on the app context or through the activity's
 * TranslationViewModel state. The rule is built with withKey = false, so the first test starts
 * with no key and sees translation refused.
 */
package com.ixvonia.xtranslate

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.ixvonia.xtranslate.data.Settings
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    @get:Rule val app = AppRule(withKey = false)

    /**
     * ViewModelProvider on the activity returns the TranslationViewModel already scoped to it, not
     * a new one, so hasApiKey reflects what the screens changed.
     */
    private fun hasKey() =
        ViewModelProvider(app.compose.activity)[TranslationViewModel::class.java].state.value.hasApiKey

    @Test
    fun keyProfilesAreAddedChosenRenamedAndRemoved() {
        app.tab("Type")
        app.text("Text to translate", substring = true).performTextInput("hello")
        app.text("Translate (A → B)").performClick()
        app.waitFor("Add your API key in Settings first.")

        app.tab("Settings")
        app.text("API key").performTextInput("xai-key-1111")
        app.text("Label (optional)").performTextInput("Work")
        app.text("Add key").performClick()
        // This key gets no label, so it shows as the provider name plus the key's last four
        // characters, "Xai …9876", and as the newest it is the one selected.
        app.text("API key").performTextInput("xai-key-9876")
        app.text("Add key").performClick()
        app.text("Work").assertExists()
        app.text("Xai …9876").assertIsSelected()
        assertTrue(hasKey())

        app.text("Work").performClick()
        app.text("Work").assertIsSelected()
        app.compose.onNodeWithContentDescription("Rename Work").performClick()
        // A blank name is refused and the profile keeps "Work", which the later "Remove Work" step
        // relies on.
        app.text("New name").performTextReplacement(" ")
        app.text("Save").performClick()
        app.compose.onNodeWithContentDescription("Rename Xai …9876").performClick()
        app.text("New name").performTextReplacement("Home")
        app.text("Save").performClick()
        app.text("Home").assertExists()
        // Work was picked before the renames, so the stored apiKey is Work's key, not the newer
        // one.
        assertEquals("xai-key-1111", Settings(app.context).apiKey)

        app.compose.onNodeWithContentDescription("Remove Work").performClick()
        app.text("Work").assertDoesNotExist()
        // Work was active, so removing it moves the selection to the one profile left.
        app.text("Home").assertIsSelected()
        app.compose.onNodeWithContentDescription("Remove Home").performClick()
        // Settles pending UI and main-thread work so hasKey reads the state after the last
        // removal.
        app.compose.waitForIdle()
        assertFalse(hasKey())
        app.tab("Convo")
        app.text("Start").performClick()
        app.waitFor("Add your API key in Settings first.")
    }

    @Test
    fun voicesAndModelAreSaved() {
        app.tab("Settings")
        app.text("My voice: Ara", substring = true).performClick()
        app.text("Eve — Energetic & upbeat").performClick()
        app.text("Their voice: Sal", substring = true).performClick()
        app.text("Rex — Confident & clear").performClick()
        app.text("Model").performTextReplacement("grok-test")
        app.compose.waitForIdle()
        val settings = Settings(app.context)
        assertEquals(listOf("Eve", "Rex", "grok-test"), listOf(settings.myVoice, settings.theirVoice, settings.model))
        app.text("My voice: Eve (Energetic & upbeat)").assertExists()
    }

    @Test
    fun checkForUpdatesOffersTheNewerApk() {
        app.tab("Settings")
        app.text("Check for updates").performClick()
        // The version comes from latest.json on the server behind the distribution URL; Download
        // must open that release's file under the server's download/ path with ACTION_VIEW.
        app.waitFor("0.9.0 is available")
        app.text("Download").performClick()
        val opened = shadowOf(app.compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${app.standIn.url}download/xtranslate-0.9.0.apk", opened.dataString)

        // With the URL cleared, the check ends with UpdateChecker's message for a blank
        // distribution URL.
        app.text("Distribution URL").performTextReplacement("")
        app.text("Check for updates").performClick()
        app.waitFor("No distribution URL configured.")
    }
}
