/*
 * Two composables that show text with optional speak and clear controls. Both show the speak
 * button under the same four conditions: a callback is given, a language is given, the text is not
 * blank, and Languages.isAuto is false for that language. TextBlock only displays text.
 * ClearableTextField leaves its value to the caller, so typing and clearing both reach the screen
 * only through onValueChange.
 */
package com.ixvonia.xtranslate.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages

/** Read-only labelled text card with an optional "speak this" button; shows the placeholder when the text is blank. */
@Composable
fun TextBlock(
    label: String, text: String, modifier: Modifier = Modifier,
    language: Language? = null,
    onSpeak: ((String, Language) -> Unit)? = null,
    placeholder: String = "—",
) {
    // The caller's modifier comes first and fillMaxWidth is added after it, so the card always
    // spans the available width.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // SpaceBetween keeps the label at the start and the speak button at the end of the
            // row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Whitespace-only text such as "  " hides the button, as does a language for which
                // Languages.isAuto is true.
                if (onSpeak != null && language != null && text.isNotBlank() && !Languages.isAuto(language)) {
                    // The click passes the text and language from the current composition to
                    // onSpeak.
                    IconButton(onClick = { onSpeak(text, language) }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = "Speak in ${language.displayName}",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // ifBlank also covers whitespace, so "   " shows the placeholder, by default "—".
            Text(text.ifBlank { placeholder }, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/** Editable text field with an optional speak button and a clear button. */
@Composable
fun ClearableTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    language: Language? = null,
    onSpeak: ((String, Language) -> Unit)? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    placeholder: String? = null,
    imeAction: ImeAction = ImeAction.Default,
) {
    // The field shows only the value the caller passes in, so the caller must store what
    // onValueChange reports.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        modifier = modifier.fillMaxWidth(),
        singleLine = singleLine,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Same four-part check as TextBlock, applied to the field's current value.
                if (onSpeak != null && language != null && value.isNotBlank() && !Languages.isAuto(language)) {
                    IconButton(onClick = { onSpeak(value, language) }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Speak")
                    }
                }
                // This uses isNotEmpty while the speak button uses isNotBlank, so a value of "  "
                // shows Clear but not Speak.
                if (value.isNotEmpty()) {
                    // Clearing goes through onValueChange with an empty string, so the field
                    // empties only if the caller stores that value.
                    IconButton(onClick = { onValueChange("") }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear")
                    }
                }
            }
        },
    )
}
