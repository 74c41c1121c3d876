/*
 * Renders two Compose pieces for showing or editing text in one language, each with a speak button
 * and a clear button. TranscriptBlock shows read-only, selectable text in a card and passes both
 * actions to caller callbacks. ClearableTextField wraps an editable outlined field and clears it
 * by calling onValueChange with an empty string. Both label the text with the label, two spaces
 * and the language flag. Both withhold speaking when the text is blank or Languages.isAuto reports
 * the language.
 */
package com.ixvonia.xtranslate.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages

/** Card block: the transcribed text (selectable / copyable) plus play + clear controls. */
@Composable
fun TranscriptBlock(
    label: String,
    text: String,
    language: Language,
    onSpeak: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    speakEnabled: Boolean = true,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight of 1f gives the label all leftover row width, which pushes both
                // buttons to the end of the row.
                Text(
                    "$label  ${language.flag}",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // Speak needs all three conditions, so text of only spaces or the auto language
                // leaves the button disabled even when speakEnabled is true.
                IconButton(
                    onClick = onSpeak,
                    enabled = speakEnabled && text.isNotBlank() && !Languages.isAuto(language),
                ) { Icon(Icons.AutoMirrored.Filled.VolumeUp, "Play in ${language.displayName}") }
                // Clear also uses isNotBlank, so text of only spaces cannot be cleared from this
                // block.
                IconButton(onClick = onClear, enabled = text.isNotBlank()) {
                    Icon(Icons.Filled.Clear, "Clear")
                }
            }
            Spacer(Modifier.height(4.dp))
            // Wrapping the text lets the user select and copy the transcript.
            SelectionContainer {
                // Only an empty string shows the dash, while text of only spaces is drawn as is;
                // the 60dp minimum height keeps an empty card from collapsing.
                Text(
                    if (text.isEmpty()) "—" else text,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}

/** Outlined text field with play and clear buttons as its trailing icon. */
@Composable
fun ClearableTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    language: Language,
    onSpeak: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = false,
        label = { Text("$label  ${language.flag}") },
        trailingIcon = {
            Row(verticalAlignment = Alignment.Top) {
                // Here the speak button is left out entirely rather than disabled, for blank text
                // or the auto language.
                if (value.isNotBlank() && !Languages.isAuto(language)) {
                    IconButton(onClick = onSpeak) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, "Play in ${language.displayName}")
                    }
                }
                // Unlike the blank check above, clear shows for any non-empty value, so a value of
                // " " gets a clear button but no speak button.
                if (value.isNotEmpty()) {
                    IconButton(onClick = { onValueChange("") }) {
                        Icon(Icons.Filled.Clear, "Clear")
                    }
                }
            }
        },
    )
}
