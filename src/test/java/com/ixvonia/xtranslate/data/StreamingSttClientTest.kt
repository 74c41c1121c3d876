/*
 * Checks that calling open() again on StreamingSttClient while a session is live leaves the new
 * session ready, even when the old one's close arrives late. A MockWebServer upgrades each
 * connection to a WebSocket that sends transcript.created and queues its end in sessions. The
 * listener records ready, error and closed in events, which the test polls with timeouts.
 */
package com.ixvonia.xtranslate.data

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamingSttClientTest {
    private val server = MockWebServer()
    /** The server's end of each session, once it has said the transcript is created. */
    private val sessions = LinkedBlockingQueue<WebSocket>()
    /**
     * Each listener callback lands here as a word, so a stray closed or error shows up as an extra
     * entry.
     */
    private val events = LinkedBlockingQueue<String>()

    @After
    fun stop() = server.shutdown()

    @Test
    fun aReplacedSessionEndingLeavesTheNewOneReady() {
        // Two upgrades are queued, one per open() call.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"transcript.created"}""")
                    sessions.put(webSocket)
                }
            }))
        }
        // The client's fixed endpoint is sent to this machine's server instead.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            // Scheme, host and port are rewritten while the path is kept, so the request still
            // reaches the client's own path.
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        val client = StreamingSttClient({ "key" }, http)
        val listener = object : StreamingSttClient.Listener {
            override fun onReady() = events.put("ready")
            override fun onError(message: String) = events.put("error")
            override fun onClosed() = events.put("closed")
        }
        client.open(StreamingSttClient.Config(), listener)
        // Each open() must produce its own ready within 10 seconds.
        assertEquals("ready", events.poll(10, TimeUnit.SECONDS))
        // Opening again replaces the first session while its socket is still open on the server
        // side.
        client.open(StreamingSttClient.Config(), listener)
        assertEquals("ready", events.poll(10, TimeUnit.SECONDS))
        // The server answers the first session's close only after the second is ready.
        sessions.take().close(1000, null)
        // No callback may follow the old session's close: neither closed nor error reaches the
        // listener, and isReady stays true for the new session.
        assertNull(events.poll(1, TimeUnit.SECONDS))
        assertTrue(client.isReady)
        client.close()
        sessions.take().close(1000, null)
    }
}
