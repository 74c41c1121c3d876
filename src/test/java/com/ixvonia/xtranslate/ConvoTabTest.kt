/*
 * Drives the Convo tab end to end through AppRule. It flips the screen's single toggleable
 * control, starts listening, and says two phrases into the microphone, each followed by a second
 * of silence. It then checks that each phrase became its own turn with a Japanese translation, and
 * that both were sent for speech with voice Ara and language ja. Both must also play on the right
 * channel only. After stopping, it changes the target to French, retranslates one turn and resets
 * the conversation.
 */
package com.ixvonia.xtranslate

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.ixvonia.xtranslate.Microphone.Companion.silence
import com.ixvonia.xtranslate.Microphone.Companion.speech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvoTabTest {
    @get:Rule val app = AppRule()

    @Test
    fun utterancesBecomeTranslatedTurnsSpokenOnTheOtherSidesChannel() {
        app.compose.onNode(isToggleable()).performClick()
        app.text("Start").performClick()
        app.text("Listening…").assertExists()
        // A second of silence is longer than the pause that ends an utterance, so the two phrases
        // arrive as two separate turns.
        app.say(speech("good morning how are you") + silence(1000) + speech("where is the train station") + silence(1000))
        app.waitFor("[ja] where is the train station")
        app.text("[ja] good morning how are you").assertExists()
        app.text("good morning how are you").assertExists()
        app.until { app.players.size == 2 }
        // Side A (English) spoke, so the Japanese is played with my voice on the right channel.
        assertTrue(app.players.all { it.leftVolume == 0f && it.rightVolume == 1f })
        val spoken = app.requests().filter { it.startsWith("/v1/tts") }
        assertEquals(2, spoken.size)
        assertTrue(spoken.all { "\"voice_id\":\"Ara\"" in it && "\"language\":\"ja\"" in it })

        app.text("Stop").performClick()
        app.text("🇯🇵  Japanese").performClick()
        app.text("🇫🇷  French").performClick()
        // The checks that follow show that the second Retranslate button belongs to the
        // good-morning turn: that turn becomes French while the other stays Japanese.
        app.compose.onAllNodesWithContentDescription("Retranslate")[1].performClick()
        app.waitFor("[fr] good morning how are you")
        app.text("[ja] where is the train station").assertExists()

        app.text("Reset").performClick()
        app.waitFor("Tap Start and begin the conversation.")
    }
}
