package com.ixvonia.xtranslate

import android.Manifest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.ixvonia.xtranslate.data.FavoritesStore
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.ApiStandIn

/**
 * Starts the API stand-in, points the app's settings at it (with an API key unless [withKey] is
 * false), lets any audio file play, then launches MainActivity.
 */
class AppRule(private val withKey: Boolean = true) : TestRule {
    val standIn = ApiStandIn()
    val mic = Microphone()
    /** Every MediaPlayer the app made: the speaker. The conversation makes them off the main thread. */
    val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
    val compose = createAndroidComposeRule<MainActivity>()
    val context get() = RuntimeEnvironment.getApplication()

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() {
            override fun before() {
                // Robolectric makes a new Application for each test, while these process-wide
                // singletons would keep the first one's.
                for (holder in listOf(AndroidViewModelFactory::class.java to "_instance", FavoritesStore::class.java to "instance")) {
                    holder.first.getDeclaredField(holder.second).apply { isAccessible = true }.set(null, null)
                }
                standIn.start()
                standIn.configure(context)
                if (!withKey) context.getSharedPreferences("xtranslate", 0).edit().remove("api_profiles").commit()
                shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                mic.install()
                ShadowMediaPlayer.setCreateListener { _, player -> players += player }
                ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200, 0) }
            }

            override fun after() = standIn.stop()
        }).around(compose).apply(base, description)

    /** The requests the stand-in took since the last call, as "path body" lines (multipart bodies left out). */
    fun requests(): List<String> = generateSequence { standIn.server.takeRequest(0, TimeUnit.SECONDS) }
        .map { "${it.path} ${if (it.path == "/v1/stt") "" else it.body.readUtf8()}" }.toList()

    fun tab(label: String) = compose.onNodeWithText(label).performClick()

    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring = substring)

    /** Waits until [condition] holds, running the main looper in between. */
    fun until(millis: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(millis) {
        compose.waitForIdle()
        condition()
    }

    /** Waits until no busy indicator shows. */
    fun notBusy() = until {
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }

    /** Waits for the stand-in to be asked for speech and the app to finish; answers those requests. */
    fun spoken(): List<String> {
        var tts = emptyList<String>()
        until { tts = tts + requests().filter { it.startsWith("/v1/tts") }; tts.isNotEmpty() }
        notBusy()
        return tts
    }

    /** Says [pcm] into the microphone and waits until it is all read. */
    fun say(pcm: ByteArray) {
        mic.say(pcm)
        until { mic.drained }
    }

    fun waitFor(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
