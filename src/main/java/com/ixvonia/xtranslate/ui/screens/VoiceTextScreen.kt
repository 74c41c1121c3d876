/*
 * Renders the voice-translation screen from the view model's state and routes every user action
 * back to the view model. The microphone permission result lives in local state and, together with
 * the busy flag, gates the record button. The record button toggles between starting a recording
 * and stopping it to transcribe, with its icon and label following the same recording flag. Two
 * transcript blocks show the heard text and its translation, and each speaks its text in its own
 * language and voice.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import com.ixvonia.xtranslate.ui.components.LanguageBar
import com.ixvonia.xtranslate.ui.components.BusyIndicator
import com.ixvonia.xtranslate.ui.components.ErrorBanner
import com.ixvonia.xtranslate.ui.components.TranscriptBlock
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel

/**
 * Voice screen: records speech, shows what was heard and its translation,
 * and can read either text aloud.
 */
@Composable
fun VoiceTextScreen(vm: TranslationViewModel) {
    // collectAsState recomposes this screen on every new state emission, so every read of uiState
    // below sees the latest value.
    val uiState by vm.state.collectAsState()
    // Starts false and changes only through the permission callback, so recording stays disabled
    // until the user grants access; remember does not keep it across configuration changes, where
    // the request simply runs again.
    var hasPermission by remember { mutableStateOf(false) }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The callback receives the grant result, so a denial sets this back to false.
            hasPermission = it
        }
    // Ask for the microphone once when the screen is first shown
    LaunchedEffect(Unit) { launcher.launch(Manifest.permission.RECORD_AUDIO) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LanguageBar(
            source = uiState.source,
            target = uiState.target,
            onSource = vm::setSource,
            onTarget = vm::setTarget,
            onSwap = vm::swapLanguages,
        )

        BusyIndicator(uiState.isBusy)
        ErrorBanner(uiState.error, vm::clearError)

        // Both blocks take weight 1f, so they split the height left after the fixed-size rows
        // equally; onSpeak reads uiState when tapped, so it speaks the text current at that
        // moment.
        TranscriptBlock(
            label = "Heard",
            text = uiState.sourceText,
            language = uiState.source,
            onSpeak = { vm.speak(uiState.sourceText, uiState.source, uiState.myVoice) },
            onClear = vm::clearSourceText,
            modifier = Modifier.weight(1f),
            speakEnabled = !uiState.isBusy,
        )
        TranscriptBlock(
            label = "Translation",
            text = uiState.translatedText,
            language = uiState.target,
            onSpeak = { vm.speak(uiState.translatedText, uiState.target, uiState.theirVoice) },
            onClear = vm::clearTranslatedText,
            modifier = Modifier.weight(1f),
            speakEnabled = !uiState.isBusy,
        )

        // Both conditions must hold: for example, with permission granted but a request in
        // progress (isBusy true), the button is disabled.
        val recordEnabled = hasPermission && !uiState.isBusy
        // The same button starts recording or, while recording, stops and hands the audio off for
        // transcription.
        Button(
            onClick = {
                if (uiState.isRecording) vm.stopRecordingAndTranscribe() else vm.startRecording()
            },
            enabled = recordEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (uiState.isRecording) Icons.Default.Stop else Icons.Default.Mic,
                    contentDescription = null,
                )
                Text(if (uiState.isRecording) "Stop & translate" else "Tap to record")
            }
        }

        // Shown from first composition until the user grants access, including while the
        // permission dialog is still open.
        if (!hasPermission) {
            Text(
                "Microphone permission required",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
