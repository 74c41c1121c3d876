/*
 * Renders the voice-to-voice translation screen from TranslationViewModel state and sends every
 * user action back through the view model. State flows from vm.state into the language bar, busy
 * indicator, error banner, two transcript blocks and two hold-to-talk buttons. Microphone
 * permission is requested when the screen enters composition and kept in local state. Pressing a
 * button starts recording for one Direction, and releasing it calls
 * stopRecordingAndVoiceTranslate.
 */
package com.ixvonia.xtranslate.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvonia.xtranslate.ui.components.BusyIndicator
import com.ixvonia.xtranslate.ui.components.ErrorBanner
import com.ixvonia.xtranslate.ui.components.HoldToTalkButton
import com.ixvonia.xtranslate.ui.components.LanguageBar
import com.ixvonia.xtranslate.ui.components.TranscriptBlock
import com.ixvonia.xtranslate.viewmodel.Direction
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel

/**
 * Voice to Voice — two side-by-side hold-to-talk buttons, one per direction.
 * Result panels are two stacked transcript blocks.
 */
@Composable
fun VoiceVoiceScreen(vm: TranslationViewModel) {
    // Each new state emission recomposes the screen, so every read below sees the latest snapshot.
    val state by vm.state.collectAsState()
    // Held only with remember, so it starts false again whenever the screen re-enters composition;
    // the buttons stay disabled until the launcher callback sets it.
    var micGranted by remember { mutableStateOf(false) }

    val requestMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { micGranted = it }

    // Runs once per entry into composition; if permission was already granted, the request returns
    // true without showing a dialog.
    LaunchedEffect(Unit) {
        requestMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LanguageBar(
            source = state.source,
            target = state.target,
            onSource = vm::setSource,
            onTarget = vm::setTarget,
            onSwap = vm::swapLanguages,
        )

        BusyIndicator(busy = state.isBusy)

        ErrorBanner(message = state.error, onDismiss = vm::clearError)

        // Speaking is blocked while busy; the lambda captures this composition's state, which is
        // refreshed on each recomposition.
        TranscriptBlock(
            label = "Heard",
            text = state.sourceText,
            language = state.source,
            onSpeak = { vm.speak(state.sourceText, state.source, state.myVoice) },
            onClear = vm::clearSourceText,
            modifier = Modifier.weight(1f),
            speakEnabled = !state.isBusy,
        )
        // Uses the target language and the other voice, mirroring the block above.
        TranscriptBlock(
            label = "Translation",
            text = state.translatedText,
            language = state.target,
            onSpeak = { vm.speak(state.translatedText, state.target, state.theirVoice) },
            onClear = vm::clearTranslatedText,
            modifier = Modifier.weight(1f),
            speakEnabled = !state.isBusy,
        )

        // Side-by-side hold buttons; only the one that is recording stays enabled
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example: while recording FromTo, this button is pressed and stays enabled so its
            // release can reach onPressEnd, while the ToFrom button fails its direction check and
            // is disabled. Only the start call carries a direction; the stop call is the same for
            // both buttons.
            HoldToTalkButton(
                label = state.source.displayName,
                flag = state.source.flag,
                pressed = state.isRecording && state.recordingDirection == Direction.FromTo,
                enabled = micGranted
                    && !state.isBusy
                    && (!state.isRecording || state.recordingDirection == Direction.FromTo),
                onPressStart = { vm.startRecording(Direction.FromTo) },
                onPressEnd = { vm.stopRecordingAndVoiceTranslate() },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
            )
            // Same rule with Direction.ToFrom; the tertiary color tells it apart from the
            // source-side button.
            HoldToTalkButton(
                label = state.target.displayName,
                flag = state.target.flag,
                pressed = state.isRecording && state.recordingDirection == Direction.ToFrom,
                enabled = micGranted
                    && !state.isBusy
                    && (!state.isRecording || state.recordingDirection == Direction.ToFrom),
                onPressStart = { vm.startRecording(Direction.ToFrom) },
                onPressEnd = { vm.stopRecordingAndVoiceTranslate() },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.tertiary,
            )
        }

        // Shown while micGranted is false, which covers both a denial and the time before the
        // permission result arrives.
        if (!micGranted) {
            Text(
                text = "Microphone permission required",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
