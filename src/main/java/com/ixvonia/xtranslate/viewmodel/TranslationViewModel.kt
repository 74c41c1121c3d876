/*
 * Drives a voice and text translation screen: it persists language and voice choices through
 * Settings, keeps everything the UI shows in a single UiState flow, and calls an API client built
 * from those settings. Text or recorded speech goes through transcribe, then translate through a
 * chat request with a system prompt, then optionally synthesize, which writes speech audio to the
 * cache directory and plays it. Every API call goes through run, which refuses to start without an
 * API key, counts requests in flight to drive isBusy, and turns any failure into a labeled error.
 * Recording must be started with startRecording before either stop method has a file to process.
 */
package com.ixvonia.xtranslate.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvonia.xtranslate.audio.AudioPlayer
import com.ixvonia.xtranslate.audio.AudioRecorder
import com.ixvonia.xtranslate.data.ChatMessage
import com.ixvonia.xtranslate.data.ChatRequest
import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages
import com.ixvonia.xtranslate.data.Settings
import com.ixvonia.xtranslate.data.TtsRequest
import com.ixvonia.xtranslate.data.Voice
import com.ixvonia.xtranslate.data.XaiApiFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class TranslationViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = Settings(app.applicationContext)
    /**
     * The base URL and key are passed as lambdas, so the factory receives functions that read the
     * current settings rather than values fixed at construction.
     */
    private val api = XaiApiFactory.create(
        baseUrlProvider = { settings.apiBaseUrl },
        keyProvider = { settings.apiKey },
    )
    private val player = AudioPlayer()

    /**
     * The initial state is built from persisted settings, so languages, voices and key status
     * survive a restart; fields not named here take UiState's defaults.
     */
    private val _state = MutableStateFlow(
        UiState(
            source = Languages.byCode(settings.sourceLanguage),
            target = Languages.byCode(settings.targetLanguage),
            myVoice = Voice.fromId(settings.myVoice),
            theirVoice = Voice.fromId(settings.theirVoice),
            hasApiKey = settings.apiKey.isNotEmpty(),
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Non-null only between startRecording and stopRecorderInternal; it is where the stop methods
     * get the file they process.
     */
    private var recorder: AudioRecorder? = null
    /** Requests under [run] not yet ended; touched only on the main thread. */
    private var running = 0

    // --- Settings setters ---

    fun setSource(lang: Language) { settings.sourceLanguage = lang.code; _state.update { it.copy(source = lang, error = null) } }
    fun setTarget(lang: Language) { settings.targetLanguage = lang.code; _state.update { it.copy(target = lang, error = null) } }

    /** Swap the source and target languages. */
    fun swapLanguages() {
        // The snapshot is taken before either setter runs; otherwise setTarget would read the
        // already-updated source and both sides would end up equal. Example: source A and target B
        // become source B and target A.
        val s = _state.value
        setSource(s.target)
        setTarget(s.source)
    }

    /**
     * hasApiKey is read from settings only at construction and here, so this must be called after
     * the key changes, or run keeps judging requests by the old status.
     */
    fun refreshApiKeyStatus() {
        _state.update { it.copy(hasApiKey = settings.apiKey.isNotEmpty(), error = null) }
    }

    fun setMyVoice(voice: Voice) {
        settings.myVoice = voice.id
        _state.update { it.copy(myVoice = voice) }
    }

    fun setTheirVoice(voice: Voice) {
        settings.theirVoice = voice.id
        _state.update { it.copy(theirVoice = voice) }
    }

    // --- UI actions ---

    fun setSourceText(text: String) = _state.update { it.copy(sourceText = text) }

    fun clearSourceText() = _state.update { it.copy(sourceText = "") }

    fun clearTranslatedText() = _state.update { it.copy(translatedText = "") }

    fun clearError() = _state.update { it.copy(error = null) }

    // --- Actions ---

    /** [mirrored] is the reply direction: target to source, spoken by theirVoice, as [Direction.ToFrom]. */
    fun translateText(speak: Boolean = true, mirrored: Boolean = false): Job = viewModelScope.launch {
        val s = _state.value
        // Blank input is ignored silently, with no error and no busy state.
        if (s.sourceText.isBlank()) return@launch
        // Example: with source A, target B and mirrored set, the text is translated from B to A
        // and spoken with theirVoice.
        val (from, to, voice) =
            if (mirrored) Triple(s.target, s.source, s.theirVoice) else Triple(s.source, s.target, s.myVoice)
        if (Languages.isAuto(to)) {
            _state.update { it.copy(error = "Pick a target language (can't translate to Auto-detect).") }
            return@launch
        }
        run("translate") {
            // apiLang turns an Auto-detect source into a blank code, which translate replaces with
            // a phrase asking the model to detect the language.
            val out = translate(s.sourceText, apiLang(from), to.code)
            _state.update { it.copy(translatedText = out) }
            if (speak) synthesize(out, voice, to.code)
        }
    }

    fun startRecording(direction: Direction = Direction.FromTo) {
        // A second start while recording is ignored, so the current recorder and its file are not
        // lost.
        if (_state.value.isRecording) return
        // Each take gets its own millisecond-stamped WAV file in the cache directory.
        val out = File(getApplication<Application>().cacheDir, "utterance-${System.currentTimeMillis()}.wav")
        val r = AudioRecorder(out)
        r.start()
        recorder = r
        _state.update { it.copy(isRecording = true, recordingDirection = direction, error = null) }
    }

    /** Stop & speak the translation. Direction decides which language you spoke and which voice speaks back. */
    fun stopRecordingAndVoiceTranslate(): Job = viewModelScope.launch {
        // Direction is read before stopRecorderInternal, because that call resets
        // recordingDirection to null.
        val direction = _state.value.recordingDirection ?: Direction.FromTo
        // Returns without any state change when no recording is active.
        val file = stopRecorderInternal() ?: return@launch
        val s = _state.value

        val (spokenSource, spokenTarget, returnVoice) = when (direction) {
            Direction.FromTo -> Triple(s.source, s.target, s.myVoice)   // me in source → theirs in target, spoken by myVoice
            Direction.ToFrom -> Triple(s.target, s.source, s.theirVoice) // theirs in target → mine in source, spoken by theirVoice
        }
        if (Languages.isAuto(spokenTarget)) {
            _state.update { it.copy(error = "The other language can't be Auto-detect — pick a specific one.") }
            return@launch
        }
        // Hint STT with the spoken language, or with the other language if the spoken one is Auto-detect.
        val sttLang = if (Languages.isAuto(spokenSource)) spokenTarget.code else spokenSource.code
        run("voice") {
            val heard = transcribe(file, sttLang)
            _state.update { it.copy(sourceText = heard) }
            // An empty transcription still replaces the source text but skips translation and
            // speech.
            if (heard.isBlank()) return@run
            val translated = translate(heard, apiLang(spokenSource), spokenTarget.code)
            _state.update { it.copy(translatedText = translated) }
            synthesize(translated, returnVoice, spokenTarget.code)
        }
    }

    /** Stop & transcribe + translate, without speaking the result. */
    fun stopRecordingAndTranscribe(): Job = viewModelScope.launch {
        val file = stopRecorderInternal() ?: return@launch
        val s = _state.value
        if (Languages.isAuto(s.target)) {
            _state.update { it.copy(error = "Pick a target language (can't translate to Auto-detect).") }
            return@launch
        }
        // Hint STT with the source language, or with the target if the source is Auto-detect.
        val sttLang = if (Languages.isAuto(s.source)) s.target.code else s.source.code
        run("listen") {
            val heard = transcribe(file, sttLang)
            _state.update { it.copy(sourceText = heard) }
            if (heard.isBlank()) return@run
            // Unlike the voice path, this one always translates from source to target, whatever
            // direction was given to startRecording.
            val translated = translate(heard, apiLang(s.source), s.target.code)
            _state.update { it.copy(translatedText = translated) }
        }
    }

    /**
     * Takes already recognized text as the source text and translates it,
     * speaking the result if [speak] is set.
     */
    fun translateRecognizedText(text: String, speak: Boolean): Job = viewModelScope.launch {
        _state.update { it.copy(sourceText = text) }
        translateText(speak).join()
    }

    /**
     * The blank, Auto-detect and missing-key checks all happen synchronously here, before any
     * coroutine is launched.
     */
    fun speak(text: String, language: Language, voice: Voice) {
        if (text.isBlank()) return
        if (Languages.isAuto(language)) {
            _state.update { it.copy(error = "Can't speak Auto-detect — pick a concrete language first.") }
            return
        }
        run("tts") {
            synthesize(text, voice, language.code)
        }
    }

    // --- API helpers ---

    private suspend fun transcribe(file: File, languageCode: String): String {
        // The request is multipart: the WAV file as the part named file plus two text/plain
        // fields, a format flag and the language hint, passed to api.stt in that order after the
        // flag.
        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody("audio/wav".toMediaType()),
        )
        val format = "true".toRequestBody("text/plain".toMediaType())
        val language = languageCode.toRequestBody("text/plain".toMediaType())
        val resp = api.stt(format, language, filePart)
        // Trimming surrounding whitespace lets the callers' isBlank checks catch a transcription
        // that holds only whitespace.
        return resp.text.trim()
    }

    private suspend fun translate(text: String, sourceLang: String, targetLang: String): String {
        // A blank code, as apiLang produces for Auto-detect, and a literal "auto" both fall back
        // to a descriptive phrase in the prompt.
        val from = if (sourceLang.isBlank() || sourceLang == "auto") "the detected source language" else sourceLang
        val systemPrompt = "You are a professional translator. Translate the user's text from $from to $targetLang. " +
            "Preserve meaning, tone, register, and cultural nuance. Output ONLY the translation — no quotes, no commentary, no language labels."
        val resp = api.chat(
            ChatRequest(
                model = settings.model,
                messages = listOf(ChatMessage("system", systemPrompt), ChatMessage("user", text)),
            )
        )
        // A response with no choices or no content yields an empty string instead of throwing, so
        // the UI shows an empty translation.
        return resp.choices.firstOrNull()?.message?.content?.trim().orEmpty()
    }

    private suspend fun synthesize(text: String, voice: Voice, langCode: String) {
        val body = api.tts(TtsRequest(text = text, voiceId = voice.id, language = langCode))
        val out = File(getApplication<Application>().cacheDir, "tts-${System.currentTimeMillis()}.mp3")
        // The copy runs on the IO dispatcher because it blocks on the network stream and the disk;
        // use closes both streams even if the copy throws.
        withContext(Dispatchers.IO) {
            body.byteStream().use { input -> out.outputStream().use { input.copyTo(it) } }
        }
        // Each call writes a new timestamped file before it is played.
        player.play(out)
    }

    private fun apiLang(lang: Language): String =
        if (Languages.isAuto(lang)) "" else lang.code

    // --- Helpers ---

    private fun stopRecorderInternal(): File? {
        // Returns null without touching state when no recorder exists, so a second stop call does
        // nothing.
        val r = recorder ?: return null
        val file = r.stop()
        recorder = null
        _state.update { it.copy(isRecording = false, recordingDirection = null) }
        return file
    }

    /**
     * The key check runs at once in the caller; the block runs later in its own coroutine launched
     * in viewModelScope, and crossinline limits it to labeled returns such as return@run.
     */
    private inline fun run(label: String, crossinline block: suspend () -> Unit) {
        // Without an API key, report it instead of calling the API.
        if (!_state.value.hasApiKey) {
            _state.update { it.copy(error = "Add your API key in Settings first.") }
            return
        }
        viewModelScope.launch {
            // A count rather than a boolean lets overlapping requests share one isBusy flag.
            running++
            _state.update { it.copy(isBusy = true, error = null) }
            try {
                block()
            } catch (t: Throwable) {
                // The error reads as the label, a colon and the exception message, for example
                // "tts: " followed by the message.
                _state.update { it.copy(error = "$label: ${t.message}") }
            } finally {
                // isBusy is cleared, on success and on failure alike, once no other request runs.
                _state.update { it.copy(isBusy = --running > 0) }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops playback and any recording so neither outlives the screen; the unsent take is deleted.
        player.stop()
        stopRecorderInternal()?.delete()
    }
}
