package com.ixvonia.xtranslate.viewmodel

import com.ixvonia.xtranslate.data.StreamingSttClient
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streams one utterance to the speech-to-text client: buffers frames until the
 * connection is ready, emits non-blank partials, and resolves at most once
 * (final or error), using the last partial as a fallback when the final text is
 * blank or the stream closes without a final.
 */
internal class UtteranceStreamer(
    private val apiKey: () -> String,
    private val sinkPartial: (String) -> Unit,
    private val sinkFinal: (String) -> Unit,
    private val sinkError: (String) -> Unit,
) {
    private var client: StreamingSttClient? = null

    @Volatile
    private var ready = false
    private val pending = ArrayDeque<ByteArray>()
    private val finalized = AtomicBoolean(false)
    private var latestText = ""

    @Synchronized
    fun beginUtterance(languageHint: String) {
        // Closes any previous stream and rearms finalized before a new one opens.
        reset()
        finalized.set(false)
        latestText = ""
        val c = StreamingSttClient(apiKey)
        c.open(
            StreamingSttClient.Config(languageHint, endpointingMs = 400),
            object : StreamingSttClient.Listener {
                /** Once a later utterance's stream has replaced this one, its callbacks change nothing. */
                private fun replaced() = synchronized(this@UtteranceStreamer) { client.let { it != null && it !== c } }

                override fun onReady() {
                    if (replaced()) return
                    // Locks the same monitor as the @Synchronized methods, so no sendFrame call
                    // can slip in while buffered frames are flushed, and they reach the client in
                    // arrival order.
                    synchronized(this@UtteranceStreamer) {
                        ready = true
                        while (pending.isNotEmpty()) {
                            val b = pending.removeFirst()
                            c.sendPcm(b, b.size)
                        }
                    }
                }

                override fun onPartial(text: String, isFinal: Boolean, speechFinal: Boolean) {
                    if (replaced()) return
                    if (text.isNotBlank()) {
                        latestText = text
                        sinkPartial(text)
                    }
                }

                override fun onFinal(text: String) {
                    if (replaced()) return
                    val resolved = text.ifBlank { latestText }
                    // The compareAndSet runs first, so even a blank result claims the single
                    // resolution and a later onClosed emits nothing.
                    if (finalized.compareAndSet(false, true) && resolved.isNotBlank()) sinkFinal(resolved)
                }

                override fun onError(message: String) {
                    if (replaced()) return
                    if (finalized.compareAndSet(false, true)) sinkError(message)
                    // Under the lock, and only while this stream is still the current one.
                    synchronized(this@UtteranceStreamer) { if (client === c) reset() }
                }

                override fun onClosed() {
                    if (replaced()) return
                    // A stream that closes without a final resolves with the last partial, or with
                    // nothing if none arrived.
                    if (finalized.compareAndSet(false, true) && latestText.isNotBlank()) {
                        sinkFinal(latestText)
                    }
                }
            },
        )
        client = c
    }

    /** Sends one frame, or buffers it (up to 48 frames) until the client is ready. */
    @Synchronized
    fun sendFrame(bytes: ByteArray, length: Int) {
        // Frames are dropped while no utterance is open.
        val c = client ?: return
        if (ready) {
            c.sendPcm(bytes, length)
        } else if (pending.size < 48) {
            // Keeps a copy of only the first length bytes, so reuse of the caller's array cannot
            // alter buffered audio.
            pending.addLast(bytes.copyOfRange(0, length))
        }
    }

    @Synchronized
    fun endUtterance() {
        client?.finish()
    }

    @Synchronized
    fun close() = reset()

    private fun reset() {
        client?.close()
        client = null
        pending.clear()
        ready = false
    }
}
