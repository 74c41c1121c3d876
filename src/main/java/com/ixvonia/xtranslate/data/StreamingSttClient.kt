package com.ixvonia.xtranslate.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/**
 * xAI realtime Speech-to-Text WebSocket client.
 *
 * - Endpoint: `https://api.x.ai/v1/stt` (upgraded to a WebSocket)
 * - Auth: `Authorization: Bearer <key>` header
 * - Protocol: the client SENDS raw PCM audio as **binary** frames and
 *   a final `{"type":"audio.done"}` text frame; the server SENDS JSON text frames:
 *   `transcript.created`, `transcript.partial`, `transcript.done`, `error`.
 *
 * The default OkHttp client has no read timeout and pings every 20 seconds, so the socket
 * stays open for the whole session.
 *
 * `onPartial` fires on `transcript.partial` together with its `is_final` / `speech_final`
 * flags; `onFinal` fires on `transcript.done`.
 */
class StreamingSttClient(
    private val apiKey: () -> String,
    private val http: OkHttpClient = defaultClient,
) {
    data class Config(
        val languageHint: String = "",      // sent as `language` unless blank
        val sampleRate: Int = 16000,        // Hz; PCM must match
        val interimResults: Boolean = true,
        val endpointingMs: Int = 400,
    )

    interface Listener {
        fun onReady() {}
        /** Reports the `is_final` and `speech_final` flags of the partial transcript. */
        fun onPartial(text: String, isFinal: Boolean, speechFinal: Boolean) {}
        /** Transcript for the utterance (`transcript.done`). */
        fun onFinal(text: String) {}
        fun onError(message: String) {}
        fun onClosed() {}
    }

    /**
     * Volatile because OkHttp's listener threads write this flag while callers read it through
     * isReady.
     */
    @Volatile private var ready = false
    @Volatile private var ws: WebSocket? = null

    val isReady: Boolean get() = ready

    fun open(config: Config, listener: Listener) {
        // Closing first keeps at most one socket per client, so a second open() never leaves an
        // earlier session streaming.
        close()
        // With default Config this builds
        // ...stt?sample_rate=16000&encoding=pcm&interim_results=true&endpointing=400, and language
        // is appended only for a non-blank hint.
        val url = STREAM_URL.toHttpUrl().newBuilder()
            .addQueryParameter("sample_rate", config.sampleRate.toString())
            .addQueryParameter("encoding", "pcm")
            .addQueryParameter("interim_results", config.interimResults.toString())
            .addQueryParameter("endpointing", config.endpointingMs.toString())
            .apply { if (config.languageHint.isNotBlank()) addQueryParameter("language", config.languageHint) }
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer ${apiKey().trim()}")
            .build()
        ws = http.newWebSocket(request, SttSocketListener(listener))
    }

    /** Send one block of PCM audio as a binary frame; does nothing when no socket is open. */
    fun sendPcm(bytes: ByteArray, length: Int) {
        ws?.send(if (length == bytes.size) bytes.toByteString() else bytes.toByteString(0, length))
    }

    /** Signal end-of-audio so the server flushes the in-flight utterance as `transcript.done`. */
    fun finish() { ws?.send("{\"type\":\"audio.done\"}") }

    fun close() {
        // ready is cleared before closing, so isReady reads false at once, before onClosed
        // arrives.
        ready = false
        ws?.close(1000, null)
        ws = null
    }

    private inner class SttSocketListener(
        private val listener: Listener,
    ) : WebSocketListener() {
        /** A socket that a later open() has replaced no longer speaks for this client. */
        private fun replaced(webSocket: WebSocket) = ws.let { it != null && it !== webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) { if (!replaced(webSocket)) handle(text) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (replaced(webSocket)) return
            ready = false
            listener.onError(t.message ?: "websocket failure")
        }

        /**
         * Answering the server's close with a normal close completes the handshake, so onClosed
         * follows.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (replaced(webSocket)) return
            ready = false
            listener.onClosed()
        }

        private fun handle(raw: String) {
            // Frames that are not a JSON object are dropped without any callback.
            val obj = runCatching { JSON.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
            // ready turns true only on transcript.created, not when the socket connects.
            when (obj["type"]?.jsonPrimitive?.content) {
                "transcript.created" -> { ready = true; listener.onReady() }
                "transcript.partial" -> {
                    // Prefer `text`; fall back to `transcript` when it is missing or empty.
                    val text = obj.str("text").ifEmpty { obj.str("transcript") }
                    listener.onPartial(text, obj.flag("is_final"), obj.flag("speech_final"))
                }
                "transcript.done" -> listener.onFinal(obj.str("text").ifEmpty { obj.str("transcript") })
                "error" -> listener.onError(obj["message"]?.jsonPrimitive?.content ?: "stt error")
                else -> {} // ignore unknown events
            }
        }
    }

    /**
     * A missing key yields an empty string, which lets callers chain ifEmpty fallbacks.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()
    /**
     * A missing key, JSON null or a primitive that is neither true nor false reads as false.
     */
    private fun JsonObject.flag(key: String) = this[key]?.jsonPrimitive?.booleanOrNull ?: false

    companion object {
        private const val STREAM_URL = "https://api.x.ai/v1/stt"
        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Created once and shared by every instance that uses the default.
         */
        private val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
        }
    }
}
