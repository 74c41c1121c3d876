/*
 * Records 3200 bytes of known PCM through the installed Microphone. It then checks that
 * AudioRecorder writes a 44-byte little-endian WAV header for 16 kHz mono 16-bit audio, followed
 * by those same bytes.
 */
package com.ixvonia.xtranslate.audio

import com.ixvonia.xtranslate.Microphone
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    @Test
    fun writesAWavHeaderFor16kHzMono16BitPcm() {
        val mic = Microphone().also { it.install() }
        val recorder = AudioRecorder(File(RuntimeEnvironment.getApplication().cacheDir, "take.wav"))
        recorder.start()
        mic.say(ByteArray(3200) { it.toByte() })
        // Waits until the microphone has handed out every queued byte, or stop() could close the
        // file before the 3200 bytes arrive.
        while (!mic.drained) Thread.sleep(10)
        val bytes = recorder.stop().readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        val pcmSize = bytes.size - 44
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the PCM.
        assertEquals(36 + pcmSize, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        // fmt size 16, format 1 (PCM), 1 channel, 16000 Hz, byte rate 16000 × 2 = 32000, block
        // align 2, 16 bits per sample.
        assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16), listOf(header.getInt(16), header.getShort(20).toInt(),
            header.getShort(22).toInt(), header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt()))
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(pcmSize, header.getInt(40))
        // Only the first 3200 PCM bytes are compared, so the file may hold more than was said.
        assertArrayEquals(ByteArray(3200) { it.toByte() }, bytes.copyOfRange(44, 44 + 3200))
    }
}
