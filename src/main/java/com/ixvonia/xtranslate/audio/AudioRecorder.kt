/*
 * Captures microphone audio into memory on a background thread and writes it to the given file as
 * a WAV when stopped. start builds an AudioRecord and a daemon reader that appends each chunk to
 * pcmBuffer while the volatile recording flag stays set. stop clears the flag, stops and joins the
 * reader before releasing, then prefixes the raw PCM with a header from wavHeader. Calling stop
 * without start finds no record and writes a header with no audio.
 */
package com.ixvonia.xtranslate.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Records 16-bit mono PCM at 16 kHz and writes a WAV file when stopped.
 */
class AudioRecorder(private val outputFile: File) {
    private var record: AudioRecord? = null
    @Volatile private var recording = false
    private var reader: Thread? = null
    private var pcmBuffer = ByteArrayOutputStream()

    @SuppressLint("MissingPermission")
    fun start() {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, CHANNEL, ENCODING
        )
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE, CHANNEL, ENCODING, minBuf * 2
        )
        record = rec
        // A fresh buffer on each start keeps a second recording from appending to the first.
        pcmBuffer = ByteArrayOutputStream()
        recording = true
        rec.startRecording()
        reader = thread(name = "xtranslate-rec", isDaemon = true) {
            val buf = ByteArray(minBuf)
            while (recording) {
                // Each read asks for at most minBuf bytes; a zero or negative result such as an
                // error code is skipped and the loop keeps polling.
                val n = rec.read(buf, 0, minBuf)
                if (n > 0) pcmBuffer.write(buf, 0, n)
            }
        }
    }

    fun stop(): File {
        recording = false
        record?.let { rec ->
            rec.stop()
            // The reader finishes its last read before the buffer is taken and the record released.
            reader?.join()
            rec.release()
        }
        record = null

        val pcm = pcmBuffer.toByteArray()
        FileOutputStream(outputFile).use { out ->
            out.write(wavHeader(pcm.size))
            out.write(pcm)
        }
        return outputFile
    }

    companion object {
        internal const val SAMPLE_RATE = 16000
        internal const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        internal const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16

        /** Builds a 44-byte RIFF/WAVE header for 16-bit mono PCM at SAMPLE_RATE. */
        internal fun wavHeader(pcmSize: Int): ByteArray {
            // For these constants this is 16000 × 1 × 16 / 8 = 32000 bytes per second.
            val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
            // The RIFF size counts everything after its 8-byte preamble, so one second of audio
            // gives 36 + 32000 = 32036.
            val totalLen = 36 + pcmSize
            val buf = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            buf.put("RIFF".toByteArray())
            buf.putInt(totalLen)
            buf.put("WAVE".toByteArray())
            buf.put("fmt ".toByteArray())
            buf.putInt(16)           // PCM chunk size
            buf.putShort(1)          // audio format = PCM
            buf.putShort(CHANNELS.toShort())
            buf.putInt(SAMPLE_RATE)
            buf.putInt(byteRate)
            buf.putShort((CHANNELS * BITS_PER_SAMPLE / 8).toShort())
            buf.putShort(BITS_PER_SAMPLE.toShort())
            buf.put("data".toByteArray())
            buf.putInt(pcmSize)
            return buf.array()
        }
    }
}
