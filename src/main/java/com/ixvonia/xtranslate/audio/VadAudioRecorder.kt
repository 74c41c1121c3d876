package com.ixvonia.xtranslate.audio

import android.annotation.SuppressLint
import android.media.AudioRecord
import android.media.MediaRecorder
import com.ixvonia.xtranslate.audio.AudioRecorder.Companion.CHANNEL
import com.ixvonia.xtranslate.audio.AudioRecorder.Companion.ENCODING
import com.ixvonia.xtranslate.audio.AudioRecorder.Companion.SAMPLE_RATE
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import kotlin.math.sqrt

/**
 * Listens continuously, recording 16-bit mono PCM at 16 kHz like [AudioRecorder], and cuts the
 * stream into utterances by voice activity: a frame whose level reaches START_LEVEL opens one,
 * SILENCE_MS of quieter audio closes it, and one with less than MIN_SPEECH_MS of voiced audio is
 * dropped as a blip. Each utterance is written as a WAV file in [dir] and handed to [onUtterance],
 * which then owns the file.
 */
class VadAudioRecorder(private val dir: File, private val onUtterance: (File) -> Unit) {
    private var record: AudioRecord? = null
    private var reader: Thread? = null
    @Volatile private var recording = false

    // Touched only by the reader thread, and by stop() once that thread has ended.
    private var utterance: ByteArrayOutputStream? = null
    private val preRoll = ArrayDeque<ByteArray>()
    private var voicedBytes = 0
    private var silentBytes = 0
    private var count = 0

    @SuppressLint("MissingPermission")
    fun start() {
        if (recording) return
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minBuf, FRAME_BYTES) * 2
        )
        record = rec
        recording = true
        rec.startRecording()
        reader = thread(name = "xtranslate-vad", isDaemon = true) {
            val buf = ByteArray(FRAME_BYTES)
            while (recording) {
                val n = rec.read(buf, 0, FRAME_BYTES)
                if (n > 0) onFrame(buf.copyOf(n))
            }
        }
    }

    /** Ends recording and hands on the utterance in progress, if it is long enough. */
    fun stop() {
        recording = false
        reader?.join()
        reader = null
        record?.let { rec ->
            rec.stop()
            rec.release()
        }
        record = null
        finishUtterance()
    }

    private fun onFrame(frame: ByteArray) {
        val loud = level(frame) >= START_LEVEL
        if (utterance == null) {
            // Quiet frames before speech are kept briefly, so the utterance starts before its
            // first loud frame.
            if (!loud) {
                preRoll.addLast(frame)
                if (preRoll.sumOf { it.size } > PRE_ROLL_MS * BYTES_PER_MS) preRoll.removeFirst()
                return
            }
            utterance = ByteArrayOutputStream().also { out -> preRoll.forEach { out.write(it) } }
            preRoll.clear()
            voicedBytes = 0
            silentBytes = 0
        }
        utterance?.write(frame)
        if (loud) {
            voicedBytes += frame.size
            silentBytes = 0
        } else {
            silentBytes += frame.size
            if (silentBytes >= SILENCE_MS * BYTES_PER_MS) finishUtterance()
        }
    }

    private fun finishUtterance() {
        val pcm = utterance?.toByteArray() ?: return
        utterance = null
        if (voicedBytes < MIN_SPEECH_MS * BYTES_PER_MS) return
        val file = File(dir, "convo-${System.currentTimeMillis()}-${count++}.wav")
        file.outputStream().use { out ->
            out.write(AudioRecorder.wavHeader(pcm.size))
            out.write(pcm)
        }
        onUtterance(file)
    }

    /** Root mean square of the frame's little-endian 16-bit samples. */
    private fun level(frame: ByteArray): Double {
        var sum = 0.0
        for (i in 0 until frame.size - 1 step 2) {
            val sample = (frame[i].toInt() and 0xff) or (frame[i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        return sqrt(sum / maxOf(1, frame.size / 2))
    }

    companion object {
        private const val BYTES_PER_MS = SAMPLE_RATE * 2 / 1000
        private const val FRAME_BYTES = 20 * BYTES_PER_MS
        private const val START_LEVEL = 600.0
        private const val SILENCE_MS = 700
        private const val MIN_SPEECH_MS = 250
        private const val PRE_ROLL_MS = 200
    }
}
