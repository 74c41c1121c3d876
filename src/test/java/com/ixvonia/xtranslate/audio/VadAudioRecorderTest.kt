/*
 * Feeds built PCM, silence and 440 Hz tones, through the Microphone into VadAudioRecorder and
 * checks how it cuts the stream into utterance files. A long pause ends an utterance, a short
 * burst is dropped, and stop() hands on one still open. At 16 kHz 16-bit mono each millisecond is
 * 32 bytes, the unit every size here is counted in.
 */
package com.ixvonia.xtranslate.audio

import com.ixvonia.xtranslate.Microphone
import com.ixvonia.xtranslate.Microphone.Companion.silence
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VadAudioRecorderTest {
    private val mic = Microphone().also { it.install() }
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /** A 440 Hz tone, loud enough to count as voice. */
    private fun tone(millis: Int): ByteArray {
        // 16 samples per millisecond, 2 bytes each, so 500 ms is 16000 bytes; amplitude 4000 out
        // of 32767.
        val buf = ByteBuffer.allocate(millis * 32).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until millis * 16) buf.putShort((4000 * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
        return buf.array()
    }

    /** Feeds [pcm], then stops the recorder; answers the PCM of each utterance handed on. */
    private fun record(pcm: ByteArray): List<ByteArray> {
        val files = CopyOnWriteArrayList<File>()
        // A thread-safe list, as the callback may be called from a thread other than the test's.
        val recorder = VadAudioRecorder(dir) { files += it }
        recorder.start()
        mic.say(pcm)
        while (!mic.drained) Thread.sleep(10)
        recorder.stop()
        return files.map { file ->
            val bytes = file.readBytes()
            // Each file's data-chunk size must equal its PCM length before the header is stripped.
            assertEquals(bytes.size - 44, ByteBuffer.wrap(bytes, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)
            bytes.copyOfRange(44, bytes.size)
        }
    }

    @Test
    fun aPauseSeparatesUtterances() {
        // 400 ms silence, a 500 ms tone, 900 ms silence, a 400 ms tone, 900 ms silence: both
        // pauses are long enough to end an utterance.
        val utterances = record(silence(400) + tone(500) + silence(900) + tone(400) + silence(900))
        assertEquals(2, utterances.size)
        // Each keeps up to 200 ms from before its first loud frame and the silence that ended it.
        assertEquals(200 * 32 + 500 * 32 + 700 * 32, utterances[0].size)
        // The second tone sits right after its 200 ms lead-in, at bytes 6400 to 19200.
        assertArrayEquals(tone(400), utterances[1].copyOfRange(200 * 32, 600 * 32))
    }

    @Test
    fun aBlipIsDroppedAndStopHandsOnTheUtteranceInProgress() {
        // A 100 ms tone is too short to count, so nothing is handed on. A 300 ms tone followed by
        // only 100 ms of silence never reaches a pause, so only stop() hands it on.
        assertEquals(0, record(tone(100) + silence(900)).size)
        assertEquals(1, record(tone(300) + silence(100)).size)
    }
}
