/*
 * Runs a two-sided spoken conversation translator: a recorder hands each captured utterance to
 * handleUtterance, which transcribes it, asks the chat model to detect the language and translate
 * it, appends a turn to state, and may speak the result on one stereo side. All UI-visible data
 * lives in one StateFlow of ConvoState, updated through copy so that concurrent IO coroutines each
 * change only their own fields. Language and speaking choices are written to Settings as well as
 * to state, so they persist across launches. start must succeed before utterances arrive, and stop
 * or onCleared releases the recorder and player.
 */
package com.ixvonia.xtranslate.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvonia.xtranslate.audio.PanChannel
import com.ixvonia.xtranslate.audio.StereoPanPlayer
import com.ixvonia.xtranslate.audio.VadAudioRecorder
import com.ixvonia.xtranslate.data.ChatMessage
import com.ixvonia.xtranslate.data.ChatRequest
import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages
import com.ixvonia.xtranslate.data.ResponseFormat
import com.ixvonia.xtranslate.data.Settings
import com.ixvonia.xtranslate.data.TtsRequest
import com.ixvonia.xtranslate.data.Voice
import com.ixvonia.xtranslate.data.XaiApi
import com.ixvonia.xtranslate.data.XaiApiFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ConversationViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Source of the API base URL, key, model, voices and the persisted conversation choices; the
     * API lambdas below read it on each call, so changed values take effect without rebuilding the
     * client.
     */
    private val settings = Settings(app.applicationContext)
    private val api: XaiApi = XaiApiFactory.create(
        baseUrlProvider = { settings.apiBaseUrl },
        keyProvider = { settings.apiKey },
    )
    /**
     * ignoreUnknownKeys lets model replies that carry extra JSON fields still decode into
     * DetectTranslate instead of falling back to a blank result.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Initial state is seeded from persisted settings, so languages, key presence and the speak
     * toggle survive a restart.
     */
    private val _state = MutableStateFlow(
        ConvoState(
            languageA = Languages.byCode(settings.sourceLanguage),
            languageB = Languages.byCode(settings.targetLanguage),
            hasApiKey = settings.apiKey.isNotEmpty(),
            speakTranslations = settings.convoSpeakEnabled,
        )
    )
    val state: StateFlow<ConvoState> = _state.asStateFlow()

    fun refreshApiKeyStatus() {
        // Called again at the top of start, so a key added in Settings after creation is noticed
        // before listening begins.
        _state.update { it.copy(hasApiKey = settings.apiKey.isNotEmpty()) }
    }

    fun setLanguageA(lang: Language) {
        settings.sourceLanguage = lang.code
        _state.update { it.copy(languageA = lang) }
    }

    fun setLanguageB(lang: Language) {
        settings.targetLanguage = lang.code
        _state.update { it.copy(languageB = lang) }
    }

    fun swapLanguages() {
        // Both values are read from one snapshot first; reading languageA after setLanguageA had
        // run would give the new value and set both sides to the same language.
        val s = _state.value
        setLanguageA(s.languageB)
        setLanguageB(s.languageA)
    }

    fun setSpeakTranslations(enabled: Boolean) {
        settings.convoSpeakEnabled = enabled
        _state.update { it.copy(speakTranslations = enabled) }
        // Turning speech off also cuts any playback already under way, not just future turns.
        if (!enabled) panPlayer.stopAll()
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /** Begin listening. Reports an error if no API key is set; does nothing if already listening. */
    fun start() {
        refreshApiKeyStatus()
        if (!_state.value.hasApiKey) {
            _state.update { it.copy(error = "Add your API key in Settings first.") }
            return
        }
        val s = _state.value
        // Refuse to listen if both sides are Auto-detect.
        if (Languages.isAuto(s.languageA) && Languages.isAuto(s.languageB)) {
            _state.update {
                it.copy(error = "Pick a concrete language for at least one side; the other can stay on Auto-detect.")
            }
            return
        }
        // This check comes after the validation, so a repeated call while listening still clears
        // nothing and starts no second recorder.
        if (s.isListening) return
        // The recorder is given the cache directory and handleUtterance as its callback, which
        // receives each utterance as a File.
        val rec = VadAudioRecorder(getApplication<Application>().cacheDir, ::handleUtterance)
        recorder = rec
        rec.start()
        _state.update { it.copy(isListening = true, error = null) }
    }

    fun stop() {
        recorder?.stop()
        recorder = null
        panPlayer.stopAll()
        _state.update { it.copy(isListening = false) }
    }

    fun reset() {
        stop()
        _state.update { it.copy(turns = emptyList(), error = null) }
    }

    /**
     * Re-detect and re-translate an earlier turn.
     */
    fun retranslate(turnId: Long) {
        // Works on the turn's original text as captured now; if the turn was removed meanwhile,
        // nothing happens.
        val current = _state.value.turns.firstOrNull { it.id == turnId } ?: return
        // Guards against duplicate taps: a turn already being retranslated is ignored until its
        // finally block removes the id.
        if (turnId in _state.value.retranslating) return
        _state.update { it.copy(retranslating = it.retranslating + turnId) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val s = _state.value
                // Uses the current languages, not those in effect when the turn was first
                // recorded.
                val (detected, translation) = detectAndTranslateAnyMode(current.original, s.languageA, s.languageB)
                // A reply that could not be read gives a blank translation, which must not replace
                // the turn's own.
                check(translation.isNotBlank()) { "retranslate failed" }
                // If detection gives nothing usable, the turn keeps its previous language code.
                val finalCode = detected?.code ?: current.languageCode
                _state.update { st ->
                    st.copy(
                        turns = st.turns.map {
                            if (it.id == turnId) it.copy(languageCode = finalCode, translation = translation)
                            else it
                        }
                    )
                }
            } catch (t: Throwable) {
                _state.update { it.copy(error = t.message ?: "retranslate failed") }
            } finally {
                // Runs on success, failure or the blank-translation check, so the id never stays
                // stuck in retranslating.
                _state.update { it.copy(retranslating = it.retranslating - turnId) }
            }
        }
    }

    private val panPlayer = StereoPanPlayer()
    private var recorder: VadAudioRecorder? = null

    private fun handleUtterance(audio: File) {
        viewModelScope.launch(Dispatchers.IO) {
            // inFlight counts utterances still being processed; the matching decrement in finally
            // runs on every path, including the early returns.
            _state.update { it.copy(inFlight = it.inFlight + 1) }
            try {
                val s = _state.value
                // The hint comes from the concrete side: with A on Auto-detect and B as "es", the
                // hint is "es"; if both are Auto-detect the hint is empty.
                val sttLang = apiLang(if (Languages.isAuto(s.languageA)) s.languageB else s.languageA)
                val text = transcribe(audio, sttLang)
                // A blank transcript still reaches finally, so the audio file is deleted and
                // inFlight is restored.
                if (text.isBlank()) return@launch

                val (detected, translation) = detectAndTranslateAnyMode(text, s.languageA, s.languageB)
                // A side on Auto-detect adopts the detected language when it differs from the other side.
                val nextA = if (Languages.isAuto(s.languageA) && detected != null && detected.code != s.languageB.code) {
                    setLanguageA(detected); detected
                } else s.languageA
                // Compared against nextA, not the old A, so a side that was just filled in cannot
                // be copied onto the other side.
                val nextB = if (Languages.isAuto(s.languageB) && detected != null && detected.code != nextA.code) {
                    setLanguageB(detected); detected
                } else s.languageB
                // The language decisions use the snapshot s, while the list append below reads
                // fresh state so turns added by other coroutines are kept.
                val finalCode = detected?.code ?: nextA.code
                val turn = ConvoTurn(
                    id = System.currentTimeMillis(),
                    languageCode = finalCode,
                    original = text,
                    translation = translation,
                )
                _state.update { it.copy(turns = it.turns + turn) }

                // Speak the translation on one stereo side; skip when speaking is off,
                // the translation is blank or a side is still on Auto-detect.
                if (!s.speakTranslations || translation.isBlank()
                    || Languages.isAuto(nextA) || Languages.isAuto(nextB)) return@launch
                // Continuing the example, finalCode "fr" equals nextA, so the "es" translation is
                // spoken with myVoice on the right channel; speech detected as side B goes left
                // with theirVoice in A's language.
                val isSideA = finalCode == nextA.code
                val ttsLang = if (isSideA) nextB else nextA
                val voice = if (isSideA) Voice.fromId(settings.myVoice) else Voice.fromId(settings.theirVoice)
                val channel = if (isSideA) PanChannel.Right else PanChannel.Left
                try {
                    val ttsFile = synthesize(translation, voice, ttsLang.code)
                    panPlayer.play(ttsFile, channel)
                } catch (_: Throwable) {
                    // TTS failures are ignored; the text turn is already recorded.
                }
            } catch (t: Throwable) {
                // Transcription, chat or decoding failures surface as the single error message; a
                // newer error replaces an older one.
                _state.update { it.copy(error = t.message ?: "unknown error") }
            } finally {
                _state.update { it.copy(inFlight = it.inFlight - 1) }
                // The recorded clip is removed whatever the outcome; the TTS file is not handled
                // here.
                audio.delete()
            }
        }
    }

    /**
     * Map a UI [Language] choice to the STT language hint; Auto-detect maps to an empty string.
     */
    private fun apiLang(lang: Language): String =
        if (Languages.isAuto(lang)) "" else lang.code

    /**
     * When exactly one side is Auto-detect, detect open-ended and translate into the
     * concrete side; otherwise detect which of the two sides was spoken and translate
     * into the other.
     */
    private suspend fun detectAndTranslateAnyMode(
        text: String, a: Language, b: Language
    ): Pair<Language?, String> {
        // The else branch covers both sides concrete and also both on Auto-detect, which start
        // refuses but which can arise if the languages change while listening.
        return when {
            Languages.isAuto(a) && !Languages.isAuto(b) -> {
                val r = detectOpen(text, target = b)
                Languages.resolve(r.detected) to r.translation
            }
            !Languages.isAuto(a) && Languages.isAuto(b) -> {
                val r = detectOpen(text, target = a)
                Languages.resolve(r.detected) to r.translation
            }
            else -> {
                val r = detectAndTranslate(text, a, b)
                val finalCode = r.detectedCodeOr(a, b)
                Languages.resolve(finalCode) to r.translation
            }
        }
    }

    private suspend fun detectOpen(text: String, target: Language): DetectTranslate {
        // Open-ended detect-and-translate to a single fixed target language (used
        // when only one conversation side is set to Auto-detect).
        val systemPrompt = """
            You are a professional translator.
            The user just said something in some language. Identify it (return a BCP-47 or ISO code) and translate it into ${target.displayName} ("${target.code}"). If the text is already in ${target.code}, return the text unchanged as the translation and still fill in "detected".
            Preserve meaning, tone, register, and cultural nuance.
            Respond with ONLY a JSON object of the form:
            {"detected": "<language code>", "translated": "<translation or original text>"}
            Do not add commentary, quotes around the translation, or any other fields.
        """.trimIndent()
        val request = ChatRequest(
            model = settings.model,
            messages = listOf(
                ChatMessage(role = "system", content = systemPrompt),
                ChatMessage(role = "user", content = text),
            ),
            responseFormat = ResponseFormat.jsonObject,
        )
        // A missing choice or content becomes an empty string, which fails to decode and yields
        // the blank fallback below.
        val raw = api.chat(request).choices.firstOrNull()?.message?.content ?: ""
        return try {
            // Malformed replies do not throw to the caller; they yield detected null and a blank
            // translation, which callers treat as "no result".
            json.decodeFromString<DetectTranslate>(raw)
        } catch (_: Throwable) {
            DetectTranslate(detected = null, translated = "")
        }
    }

    /**
     * Constrains the model to the two side codes, so detectedCodeOr can map the reply back onto a
     * side.
     */
    private suspend fun detectAndTranslate(text: String, a: Language, b: Language): DetectTranslate {
        val systemPrompt = """
            You are a professional bilingual translator.
            The user just said something in either ${a.displayName} ("${a.code}") or ${b.displayName} ("${b.code}").
            Identify which of the two it is, then translate it into the other language.
            Preserve meaning, tone, register, and cultural nuance.
            Respond with ONLY a JSON object of the form:
            {"detected": "${a.code}" or "${b.code}", "translated": "<the translation, or the original if already correct>"}
            Do not add commentary, quotes around the translation, or any other fields.
        """.trimIndent()
        val request = ChatRequest(
            model = settings.model,
            messages = listOf(
                ChatMessage(role = "system", content = systemPrompt),
                ChatMessage(role = "user", content = text),
            ),
            responseFormat = ResponseFormat.jsonObject,
        )
        val raw = api.chat(request).choices.firstOrNull()?.message?.content ?: ""
        return try {
            json.decodeFromString<DetectTranslate>(raw)
        } catch (_: Throwable) {
            DetectTranslate(detected = null, translated = "")
        }
    }

    private suspend fun transcribe(audio: File, languageHint: String): String {
        val part = MultipartBody.Part.createFormData(
            "file",
            audio.name,
            audio.asRequestBody("audio/wav".toMediaType())
        )
        // The format part is a fixed "true" sent as text/plain, alongside the language hint and
        // the WAV file part.
        val format = "true".toRequestBody("text/plain".toMediaType())
        val langPart = languageHint.toRequestBody("text/plain".toMediaType())
        val response = api.stt(format, langPart, part)
        // Trimmed so that whitespace-only transcripts count as blank for handleUtterance.
        return response.text.trim()
    }

    private suspend fun synthesize(text: String, voice: Voice, langCode: String): File {
        val req = TtsRequest(
            text = text,
            voiceId = voice.id,
            language = langCode,
        )
        val responseBody = api.tts(req)
        // The millisecond timestamp gives each synthesized clip its own name in the cache
        // directory.
        val out = File(getApplication<Application>().cacheDir, "convo-tts-${System.currentTimeMillis()}.mp3")
        responseBody.byteStream().use { input ->
            FileOutputStream(out).use { output -> input.copyTo(output) }
        }
        return out
    }

    /**
     * Accepts the translation under either "translated" or "translation", since the model may use
     * either key.
     */
    @Serializable
    private data class DetectTranslate(
        val detected: String? = null,
        val translated: String = "",
        @SerialName("translation") val translationAlt: String = "",
    ) {
        /**
         * "translated" wins when it is non-blank; otherwise the "translation" key is used.
         */
        val translation: String get() = translated.ifBlank { translationAlt }

        /**
         * Match the detected code to side A or B ignoring case; otherwise by prefix in
         * either direction (the side's region tag dropped for the second check); else side A.
         */
        fun detectedCodeOr(a: Language, b: Language): String {
            // Example with a = "en-US", b = "es": "EN" gives "en-US" via the prefix check; "es-mx"
            // fails the first four checks, then starts with "es" and gives "es"; "fr" or a missing
            // value falls through to "en-US".
            val d = detected?.trim()?.lowercase().orEmpty()
            return when {
                d == a.code.lowercase() -> a.code
                d == b.code.lowercase() -> b.code
                d.isNotEmpty() && a.code.lowercase().startsWith(d) -> a.code
                d.isNotEmpty() && b.code.lowercase().startsWith(d) -> b.code
                d.isNotEmpty() && d.startsWith(a.code.lowercase().substringBefore("-")) -> a.code
                d.isNotEmpty() && d.startsWith(b.code.lowercase().substringBefore("-")) -> b.code
                else -> a.code
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Ensures the recorder and any playback stop when the ViewModel is discarded, since
        // nothing else releases them.
        stop()
    }
}
