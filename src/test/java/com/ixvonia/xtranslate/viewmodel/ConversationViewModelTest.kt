/*
 * Drives ConversationViewModel against ApiStandIn, configured as the active profile, with speech
 * fed through the installed Microphone. Each test sets the two sides, starts listening and waits
 * for one finished turn. ApiStandIn guesses the spoken language from the text's script, with Latin
 * giving en first, and prefixes the translation with its target. So turn.languageCode,
 * turn.translation and the sides afterwards show which side was heard and what an Auto side
 * became. The view model is stopped and the server shut after each test.
 */
package com.ixvonia.xtranslate.viewmodel

import com.ixvonia.xtranslate.Microphone
import com.ixvonia.xtranslate.data.Languages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class ConversationViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIn = ApiStandIn().start().also { it.configure(app) }
    private val mic = Microphone().also { it.install() }
    private val vm = ConversationViewModel(app)

    @After
    fun stop() {
        vm.stop()
        standIn.stop()
    }

    /** Sets the sides, says [speech] and answers the turn it became. */
    private fun turn(a: String, b: String): ConvoTurn {
        // Languages.byCode maps "auto" to Auto, so a side can be left on Auto-detect.
        vm.setLanguageA(Languages.byCode(a))
        vm.setLanguageB(Languages.byCode(b))
        vm.start()
        mic.say(speech)
        val deadline = System.currentTimeMillis() + 20_000
        // Loops until a turn exists and nothing is in flight, idling the main looper each pass so
        // work posted to it runs. After 20 seconds it fails, showing the state.
        while (vm.state.value.turns.isEmpty() || vm.state.value.inFlight > 0) {
            check(System.currentTimeMillis() < deadline) { "no turn: ${vm.state.value}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return vm.state.value.turns.single()
    }

    private fun sides() = vm.state.value.languageA.code to vm.state.value.languageB.code

    @Test
    fun detectionPicksTheSpokenSideAndTranslatesIntoTheOther() {
        val turn = turn("ja", "en")
        // English matches side B, so the turn is en and is translated into side A's ja.
        assertEquals("en" to "[ja] thank you very much", turn.languageCode to turn.translation)
    }

    @Test
    fun anAutoDetectSideAdoptsTheDetectedLanguage() {
        val turn = turn("auto", "ja")
        assertEquals("en" to "[ja] thank you very much", turn.languageCode to turn.translation)
        // Side A was auto and English was heard, so A adopts en while B stays ja.
        assertEquals("en" to "ja", sides())
    }

    @Test
    fun anAutoDetectSideKeepsAutoWhenTheOtherSideWasSpoken() {
        val turn = turn("auto", "en")
        // The heard en matches side B, so A stays auto, and the translation is marked en as well.
        assertEquals("en" to "[en] thank you very much", turn.languageCode to turn.translation)
        assertEquals("auto" to "en", sides())
    }

    @Test
    fun aRetranslationWhoseReplyIsNotJsonKeepsTheTurnAndSaysSo() {
        val turn = turn("ja", "en")
        // From here every request gets a chat reply whose content is plain text, not the JSON
        // object a retranslation reads.
        standIn.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":"Sorry, I can't."}}]}""")
        }
        vm.retranslate(turn.id)
        // retranslating lists turns still being redone; once it is empty, the turn must be
        // unchanged and the error set.
        while (vm.state.value.retranslating.isNotEmpty()) Thread.sleep(20)
        assertEquals(listOf(turn), vm.state.value.turns)
        assertEquals("retranslate failed", vm.state.value.error)
    }

    @Test
    fun startRefusesWithoutAKeyOrAConcreteSide() {
        // start() refuses while neither side names a concrete language.
        vm.setLanguageA(Languages.Auto)
        vm.setLanguageB(Languages.Auto)
        vm.start()
        assertEquals("Pick a concrete language for at least one side; the other can stay on Auto-detect.", vm.state.value.error)
        // Both sides are still Auto, yet the key message wins, so the key check comes before the
        // side check; listening never begins.
        app.getSharedPreferences("xtranslate", 0).edit().remove("api_profiles").commit()
        vm.start()
        assertEquals("Add your API key in Settings first.", vm.state.value.error)
        assertEquals(false, vm.state.value.isListening)
    }

    companion object {
        /**
         * One clip, the phrase followed by a second of silence, built on first use and shared by
         * every test.
         */
        private val speech by lazy { Microphone.speech("thank you very much") + Microphone.silence(1000) }
    }
}
