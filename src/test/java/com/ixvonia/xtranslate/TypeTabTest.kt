/*
 * Exercises the Type tab against the server behind AppRule, whose translation prefixes the text
 * with the target code, e.g. "[ja] good morning". Text is translated A→B and then B→A, each result
 * is spoken with the voice and language of its side, and the typed text can be played as is.
 * Picking Auto-detect as the target is refused before any request is sent.
 */
package com.ixvonia.xtranslate

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypeTabTest {
    @get:Rule val app = AppRule()

    @Test
    fun translatesTypedTextEitherWayAndSpeaksIt() {
        app.tab("Type")
        // Both actions stay disabled until there is text to translate.
        app.text("Translate (A → B)").assertIsNotEnabled()
        app.text("Send reply (B → A)").assertIsNotEnabled()
        app.text("Text to translate", substring = true).performTextInput("good morning")

        app.text("Translate (A → B)").performClick()
        app.waitFor("[ja] good morning")
        // single() fails unless exactly one text-to-speech body comes back; it is checked as raw
        // JSON for the voice and language.
        val mine = app.spoken().single()
        assertTrue(mine, "\"voice_id\":\"Ara\"" in mine && "\"language\":\"ja\"" in mine)

        app.text("Send reply (B → A)").performClick()
        app.waitFor("[en] good morning")
        val theirs = app.spoken().single()
        assertTrue(theirs, "\"voice_id\":\"Sal\"" in theirs && "\"language\":\"en\"" in theirs)

        // Playing the typed text sends it without any language prefix.
        app.compose.onNodeWithContentDescription("Play in English").performClick()
        val typed = app.spoken().single()
        assertTrue(typed, "\"text\":\"good morning\"" in typed)

        // Each tap hits whichever Clear node is first at that moment; afterwards the result shows
        // "—" and Translate is disabled again.
        app.compose.onAllNodesWithContentDescription("Clear")[0].performClick()
        app.compose.onAllNodesWithContentDescription("Clear")[0].performClick()
        app.waitFor("—")
        app.text("Translate (A → B)").assertIsNotEnabled()
    }

    @Test
    fun autoDetectAsTargetIsRefused() {
        app.tab("Type")
        app.text("Japanese", substring = true).performClick()
        app.text("Auto-detect", substring = true).performClick()
        app.text("Text to translate", substring = true).performTextInput("hello")
        app.text("Translate (A → B)").performClick()
        app.waitFor("Pick a target language (can't translate to Auto-detect).")
        app.text("Dismiss").performClick()
        app.text("Pick a target language", substring = true).assertDoesNotExist()
        // No request went out, so the refusal happens before anything is sent.
        assertTrue(app.requests().isEmpty())
    }
}
