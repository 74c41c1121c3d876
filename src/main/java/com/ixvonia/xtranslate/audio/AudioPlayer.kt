package com.ixvonia.xtranslate.audio

import android.media.MediaPlayer
import java.io.File

/** Plays a single audio file, exposing a completion callback. */
class AudioPlayer {
    private var player: MediaPlayer? = null

    fun play(file: File, onComplete: () -> Unit = {}) {
        // Releases any previous player first, so only one file plays at a time.
        stop()
        val mp = MediaPlayer()
        try {
            mp.apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener {
                    onComplete()
                    it.release()
                }
                // prepare() is synchronous, so play() blocks until the file is ready.
                prepare()
                start()
            }
        } catch (t: Throwable) {
            // A file that fails to load releases its player before the error goes on.
            mp.release()
            throw t
        }
        player = mp
    }

    fun stop() {
        player?.let {
            runCatching { if (it.isPlaying) it.stop() }
            it.release()
        }
        player = null
    }
}
