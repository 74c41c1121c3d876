package com.ixvonia.xtranslate

import android.media.AudioRecord
import java.io.File
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The phone's microphone: Robolectric's AudioRecord reads the PCM (16 kHz mono 16-bit) queued by
 * [say], then silence, at twice real time.
 */
class Microphone : ShadowAudioRecord.AudioRecordSource {
    private var pending = ByteArray(0)
    private var quietReads = 0

    fun install() = ShadowAudioRecord.setSourceProvider { _: AudioRecord -> this }

    @Synchronized
    fun say(pcm: ByteArray) {
        pending += pcm
        quietReads = 0
    }

    /** All said has been read, and the reader has come back for more since. */
    val drained: Boolean @Synchronized get() = quietReads >= 2

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 64L)
        synchronized(this) {
            if (pending.isEmpty()) quietReads++
            val n = minOf(sizeInBytes, pending.size)
            pending.copyInto(audioData, offsetInBytes, 0, n)
            audioData.fill(0, offsetInBytes + n, offsetInBytes + sizeInBytes)
            pending = pending.copyOfRange(n, pending.size)
        }
        return sizeInBytes
    }

    companion object {
        fun silence(millis: Int) = ByteArray(millis * 32)

        /** [text] spoken by flite, as 16 kHz mono 16-bit PCM, with a little silence either side. */
        fun speech(text: String): ByteArray {
            val wav = File.createTempFile("speech", ".wav")
            val raw = File.createTempFile("speech", ".raw")
            try {
                for (cmd in listOf(
                    listOf("flite", "-voice", "slt", "-t", text, "-o", wav.path),
                    listOf("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed", "-L", "-t", "raw", raw.path),
                )) check(ProcessBuilder(cmd).inheritIO().start().waitFor() == 0) { "$cmd failed" }
                return silence(300) + raw.readBytes() + silence(300)
            } finally {
                wav.delete()
                raw.delete()
            }
        }
    }
}
