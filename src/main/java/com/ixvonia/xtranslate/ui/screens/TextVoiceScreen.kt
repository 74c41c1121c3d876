/*
 * Renders one translation screen from the view model's state flow, which is collected as Compose
 * state so each new value recomposes the column. User actions go back only through view-model
 * calls: picking or swapping languages, editing text, dismissing errors, and asking for speech or
 * translation. The source text is spoken in the source language with the state's own voice, and
 * the translation in the target language with the other voice. Both translate buttons share one
 * enabling rule, so neither can start while a request is busy or the input is blank.
 */
package com.ixvonia.xtranslate.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvonia.xtranslate.ui.components.LanguageBar
import com.ixvonia.xtranslate.ui.components.BusyIndicator
import com.ixvonia.xtranslate.ui.components.ErrorBanner
import com.ixvonia.xtranslate.ui.components.ClearableTextField
import com.ixvonia.xtranslate.ui.components.TranscriptBlock
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel

@Composable
fun TextVoiceScreen(vm: TranslationViewModel) {
    // Because of the `by` delegation, each read of state, including those inside click lambdas,
    // gets the current value rather than a copy fixed at composition.
    val state by vm.state.collectAsState()

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LanguageBar(
            source = state.source,
            target = state.target,
            onSource = vm::setSource,
            onTarget = vm::setTarget,
            onSwap = vm::swapLanguages,
        )
        BusyIndicator(state.isBusy)
        ErrorBanner(state.error, onDismiss = vm::clearError)

        ClearableTextField(
            value = state.sourceText,
            onValueChange = vm::setSourceText,
            label = "Text to translate",
            language = state.source,
            onSpeak = { vm.speak(state.sourceText, state.source, state.myVoice) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
        )

        // A weight of 1f makes this block fill the height left over by the language bar,
        // indicators, text field and button row. Speaking the translation is disabled while busy,
        // but the source field's speak action is not.
        TranscriptBlock(
            label = "Translation",
            text = state.translatedText,
            language = state.target,
            onSpeak = { vm.speak(state.translatedText, state.target, state.theirVoice) },
            onClear = vm::clearTranslatedText,
            modifier = Modifier.weight(1f),
            speakEnabled = state.isBusy.not(),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take equal halves of the row and differ only in the mirrored flag they
            // pass to translateText.
            OutlinedButton(
                onClick = { vm.translateText(mirrored = false) },
                enabled = !state.isBusy && state.sourceText.isNotBlank(),
                modifier = Modifier.weight(1f),
            ) { Text("Translate (A → B)") }
            Button(
                onClick = { vm.translateText(mirrored = true) },
                enabled = !state.isBusy && state.sourceText.isNotBlank(),
                modifier = Modifier.weight(1f),
            ) { Text("Send reply (B → A)") }
        }
    }
}
