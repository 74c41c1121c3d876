/*
 * Checks the Voice tab's two hold-to-talk buttons. Pressing one side records, and the other side
 * ignores taps meanwhile. On release, the audio fed through app.say is transcribed, translated
 * into the other side's language and spoken in that side's voice. ShadowMediaPlayer confirms the
 * reply audio started playing.
 */
package com.ixvonia.xtranslate

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import com.ixvonia.xtranslate.Microphone.Companion.speech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VoiceTabTest {
    @get:Rule val app = AppRule()

    /**
     * Indexes every node whose text contains "Hold to talk", in tree order.
     */
    private fun button(index: Int) = app.compose.onAllNodesWithText("Hold to talk", substring = true)[index]

    @Test
    fun holdingEitherSideTranslatesAndSpeaksIntoTheOther() {
        app.tab("Voice")
        app.text("English").performTouchInput { down(center) }
        app.text("Recording…").assertExists()
        // While one side records the other is off: tapping it neither starts nor stops anything.
        button(0).performTouchInput { down(1, center); up(1) }
        app.text("Recording…").assertExists()
        app.say(speech("good morning how are you"))
        app.text("English").performTouchInput { up() }
        app.waitFor("[ja] good morning how are you")
        val mine = app.spoken().single()
        assertTrue(mine, "\"voice_id\":\"Ara\"" in mine && "\"language\":\"ja\"" in mine)
        // The one MediaPlayer created for the reply must have reached STARTED, so playback began.
        assertEquals(ShadowMediaPlayer.State.STARTED, app.players.single().state)

        app.text("Japanese").performTouchInput { down(center) }
        app.say(speech("thank you very much"))
        app.text("Japanese").performTouchInput { up() }
        app.waitFor("[en] thank you very much")
        val theirs = app.spoken().single()
        assertTrue(theirs, "\"voice_id\":\"Sal\"" in theirs && "\"language\":\"en\"" in theirs)
        // The untranslated transcript is on screen as well.
        app.text("thank you very much").assertExists()
    }
}
