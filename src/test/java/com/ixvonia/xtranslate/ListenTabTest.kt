/*
 * Tests the Listen tab. The first test records a phrase and checks that only a transcription
 * request and then a chat request went out, and that nothing played. It then plays the heard text
 * on request, clears the translation while keeping the transcript, and checks that Auto-detect is
 * refused as a target. The second test checks that destroying the activity while recording leaves
 * its AudioRecord stopped.
 */
package com.ixvonia.xtranslate

import android.media.AudioRecord
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.ixvonia.xtranslate.Microphone.Companion.speech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ListenTabTest {
    @get:Rule val app = AppRule()

    @Test
    fun recordsThenShowsWhatWasHeardAndItsTranslationUnspoken() {
        app.tab("Listen")
        app.text("Tap to record").performClick()
        app.say(speech("where is the train station"))
        app.text("Stop & translate").performClick()
        app.waitFor("[ja] where is the train station")
        app.text("where is the train station").assertExists()
        // requests() drains what the server received since the last call, and substringBefore
        // keeps only each path, in the order received.
        assertEquals(listOf("/v1/stt", "/v1/chat/completions"), app.requests().map { it.substringBefore(' ') })
        // No MediaPlayer was created, so a translation alone is not spoken here.
        assertTrue(app.players.isEmpty())

        app.compose.onNodeWithContentDescription("Play in English").performClick()
        assertTrue(app.spoken().single().contains("\"text\":\"where is the train station\""))
        // The checks that follow show that the second Clear button removes the translation and
        // leaves the heard text.
        app.compose.onAllNodesWithContentDescription("Clear")[1].performClick()
        app.waitFor("where is the train station")
        app.text("[ja] where is the train station").assertDoesNotExist()

        app.text("🇯🇵  Japanese").performClick()
        app.text("🌐  Auto-detect").performClick()
        app.text("Tap to record").performClick()
        app.say(speech("thank you"))
        app.text("Stop & translate").performClick()
        app.waitFor("Pick a target language (can't translate to Auto-detect).")
    }

    @Test
    fun closingTheAppWhileRecordingStopsTheMicrophone() {
        var record: AudioRecord? = null
        // Replaces the source provider that AppRule installed with one that also captures the
        // AudioRecord, while still feeding it from app.mic.
        ShadowAudioRecord.setSourceProvider { r: AudioRecord -> record = r; app.mic }
        app.tab("Listen")
        app.text("Tap to record").performClick()
        // Waits until the app has actually created its AudioRecord, so the destroyed state is
        // checked on a recorder that exists.
        app.until { record != null }
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record!!.recordingState)
    }
}
