package com.ixvonia.xtranslate.audio

import android.media.MediaPlayer
import java.io.File

/**
 * Plays an audio file into a single channel (left or right) using
 * MediaPlayer's setVolume(left, right) attenuation.
 */
class StereoPanPlayer {
    private var leftPlayer: MediaPlayer? = null
    private var rightPlayer: MediaPlayer? = null

    /** Plays into one channel; releases any in-flight player for that channel. */
    fun play(file: File, channel: PanChannel, onComplete: () -> Unit = {}) {
        // Each channel has its own player, so left and right can play at once. Replaying a channel
        // cuts off only that channel.
        when (channel) {
            PanChannel.Left -> {
                leftPlayer?.releaseSafely()
                leftPlayer = newPlayer(file, leftVol = 1f, rightVol = 0f, onDone = {
                    leftPlayer = null
                    onComplete()
                })
            }
            PanChannel.Right -> {
                rightPlayer?.releaseSafely()
                rightPlayer = newPlayer(file, leftVol = 0f, rightVol = 1f, onDone = {
                    rightPlayer = null
                    onComplete()
                })
            }
        }
    }

    fun stopAll() {
        leftPlayer?.releaseSafely()
        rightPlayer?.releaseSafely()
        leftPlayer = null
        rightPlayer = null
    }

    private fun newPlayer(
        file: File,
        leftVol: Float,
        rightVol: Float,
        onDone: () -> Unit
    ): MediaPlayer {
        val mp = MediaPlayer()
        try {
            return mp.apply {
                setDataSource(file.absolutePath)
                // A volume of 0 on one side mutes that side, giving a hard pan.
                setVolume(leftVol, rightVol)
                setOnCompletionListener {
                    runCatching { release() }
                    onDone()
                }
                setOnErrorListener { _, _, _ ->
                    runCatching { release() }
                    onDone()
                    // Returning true marks the error as handled, so MediaPlayer does not also call the
                    // completion listener.
                    true
                }
                prepare()
                start()
            }
        } catch (t: Throwable) {
            // A file that fails to load releases its player before the error goes on.
            mp.release()
            throw t
        }
    }

    private fun MediaPlayer.releaseSafely() {
        // stop() and release() are wrapped separately, so release() still runs if stop() throws.
        runCatching { if (isPlaying) stop() }
        runCatching { release() }
    }
}
