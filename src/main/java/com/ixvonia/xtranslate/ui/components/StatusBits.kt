/*
 * Two Compose status widgets that render nothing when idle. ErrorBanner shows a message in an
 * error-coloured card with a Dismiss button, and BusyIndicator shows a full-width progress bar.
 * Callers own the state: the banner only reports a dismiss tap through onDismiss and never clears
 * the message itself.
 */
package com.ixvonia.xtranslate.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Small status widgets: an error banner with a dismiss button, shown only when there is a
 * message, and a progress bar shown only while busy.
 */
@Composable
internal fun ErrorBanner(message: String?, onDismiss: () -> Unit) {
    // Returning early emits no layout, so a null message takes no space in the parent rather than
    // leaving an empty card.
    if (message == null) return
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Row(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the message all remaining row width to wrap in, keeping the Dismiss
            // button at its natural size on the right.
            Text(message, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}

@Composable
internal fun BusyIndicator(busy: Boolean) {
    if (!busy) return
    // With no progress value the bar is indeterminate and animates continuously, and the clip
    // rounds its ends.
    LinearProgressIndicator(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(2.dp)),
    )
}
