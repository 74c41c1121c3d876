/*
 * Renders the two-language conversation screen by observing the ConversationViewModel's state and
 * sending every user action back to it as a method reference, so no conversation data is kept
 * here. On entry it asks once for RECORD_AUDIO and calls refreshApiKeyStatus, and the permission
 * result is held locally in micGranted, which gates the Start/Stop button. Turns pass from state
 * into ConversationFeed, which shows them bottom-up in a reversed LazyColumn and draws each as a
 * TurnBubble placed left or right by comparing its language code with languageA. Retranslation
 * progress comes back as the retranslating id set, which swaps a turn's refresh button for a
 * spinner.
 */
package com.ixvonia.xtranslate.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.ui.components.ErrorBanner
import com.ixvonia.xtranslate.ui.components.LanguageBar
import com.ixvonia.xtranslate.viewmodel.ConversationViewModel
import com.ixvonia.xtranslate.viewmodel.ConvoTurn

@Composable
fun ConversationScreen(vm: ConversationViewModel) {
    // collectAsState recomposes the screen on each new state emission, and every child below reads
    // from this one snapshot.
    val state by vm.state.collectAsState()

    // Plain remember, not rememberSaveable, so this resets to false when the activity is
    // recreated. It becomes true only after the launcher callback reports a grant.
    var micGranted by remember { mutableStateOf(false) }
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> micGranted = granted }

    // Keyed on Unit, so the request runs once when the screen enters composition rather than on
    // every recomposition. If the permission is already held, the result comes back granted
    // without a dialog.
    LaunchedEffect(Unit) {
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    LaunchedEffect(Unit) {
        // Runs once on entry, in its own effect, so it does not wait on the permission request
        // above.
        vm.refreshApiKeyStatus()
    }

    // Scroll the feed to the newest turn (index 0 of the reversed list) whenever a turn arrives.
    val listState = rememberLazyListState()
    // Only the id of the last turn is the key. Changes to an existing turn that keep its id, such
    // as a translation arriving, do not restart the effect, so only newly appended turns cause a
    // scroll.
    val lastTurnId = state.turns.lastOrNull()?.id
    LaunchedEffect(lastTurnId) {
        // After a reset the key becomes null and the effect restarts with an empty list. The
        // LazyColumn is not composed then, so the scroll is skipped.
        if (state.turns.isNotEmpty()) {
            listState.animateScrollToItem(0)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LanguageBar(
            source = state.languageA,
            target = state.languageB,
            onSource = vm::setLanguageA,
            onTarget = vm::setLanguageB,
            onSwap = vm::swapLanguages,
        )

        SpeakTranslationsRow(
            enabled = state.speakTranslations,
            langA = state.languageA,
            langB = state.languageB,
            onToggle = vm::setSpeakTranslations,
        )

        ErrorBanner(state.error, vm::clearError)

        // Subtitle feed — newest turns at the bottom under reverseLayout. Empty
        // state fills the space with a quiet hint.
        ConversationFeed(
            turns = state.turns,
            retranslating = state.retranslating,
            languageA = state.languageA,
            languageB = state.languageB,
            listState = listState,
            listening = state.isListening,
            onRetranslate = vm::retranslate,
            modifier = Modifier.weight(1f),
        )

        // In-flight indicator for background transcription work.
        if (state.inFlight > 0) {
            Text(
                text = "Transcribing… (${state.inFlight})",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The lambda reads state.isListening when it is clicked, not when it is created, so one
        // button toggles between vm.start and vm.stop. Reset stays enabled while listening even
        // when there are no turns yet.
        ControlRow(
            isListening = state.isListening,
            micGranted = micGranted,
            canReset = state.turns.isNotEmpty() || state.isListening,
            onToggle = { if (state.isListening) vm.stop() else vm.start() },
            onReset = vm::reset,
        )

        // Also shown before the user has answered the first permission dialog, because micGranted
        // starts false.
        if (!micGranted) {
            Text(
                text = "Microphone permission required.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shows which language is spoken aloud for each side and forwards switch changes to the view
 * model. The switch is controlled, so it only moves once the view model's speakTranslations value
 * changes.
 */
@Composable
private fun SpeakTranslationsRow(
    enabled: Boolean,
    langA: Language,
    langB: Language,
    onToggle: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.Headphones,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Speak translations",
                    style = MaterialTheme.typography.titleSmall,
                )
                // L and R match the bubble sides in TurnBubble: languageA turns sit on the left
                // and languageB turns on the right.
                Text(
                    text = "L → ${langA.flag} ${langA.displayName}   ·   R → ${langB.flag} ${langB.displayName}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(checked = enabled, onCheckedChange = onToggle)
        }
    }
}

/**
 * Shows either the empty hint or the turn list, never both. The weight modifier passed in from the
 * screen makes it take the space left over between the banner and the controls.
 */
@Composable
private fun ConversationFeed(
    turns: List<ConvoTurn>,
    retranslating: Set<Long>,
    languageA: Language,
    languageB: Language,
    listState: LazyListState,
    listening: Boolean,
    onRetranslate: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
    ) {
        if (turns.isEmpty()) {
            EmptyState(listening)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // asReversed is a view, so index 0 is the last turn, and reverseLayout draws index
                // 0 at the bottom. For turns [t1, t2, t3], t3 sits at the bottom and t1 at the
                // top. Keys are turn ids, which LazyColumn requires to be unique, and they keep
                // each item's place stable as new turns are appended.
                items(
                    count = turns.size,
                    key = { index -> turns.asReversed()[index].id },
                ) { index ->
                    val turn = turns.asReversed()[index]
                    TurnBubble(
                        turn = turn,
                        busy = turn.id in retranslating,
                        languageA = languageA,
                        languageB = languageB,
                        onRetranslate = { onRetranslate(turn.id) },
                    )
                }
            }
        }
    }
}

/**
 * The headline switches to "Listening…" while capture is active, so the empty screen reflects
 * whether Start has been pressed.
 */
@Composable
private fun EmptyState(listening: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (listening) "Listening…" else "Tap Start and begin the conversation.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Each side's speech appears as a subtitle with the translation underneath.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Draws one turn as an aligned bubble with a language badge, selectable text and a retranslate
 * control.
 */
@Composable
private fun TurnBubble(
    turn: ConvoTurn,
    busy: Boolean,
    languageA: Language,
    languageB: Language,
    onRetranslate: () -> Unit,
) {
    // Any code not equal to languageA's is drawn on the right under languageB's badge. For
    // example, with A=en and B=es, a turn coded fr is shown as a B turn.
    val isLeft = turn.languageCode == languageA.code
    val sourceLang = if (isLeft) languageA else languageB
    val alignment = if (isLeft) Alignment.Start else Alignment.End
    // Bubble and text colours are paired per side, so the text stays readable against its own
    // background.
    val bubbleColor = if (isLeft) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.primaryContainer
    val onBubble = if (isLeft) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onPrimaryContainer

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = alignment,
    ) {
        // Header row: speaker badge.
        Text(
            text = "${sourceLang.flag}  ${sourceLang.displayName}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(4.dp))
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = bubbleColor,
            contentColor = onBubble,
            modifier = Modifier
                .widthIn(max = 320.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                // The spoken original, with its translation underneath once it has arrived.
                SelectionContainer {
                    Column {
                        Text(
                            text = turn.original,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // A pending or blank translation shows only the original, with no empty
                        // line under it.
                        if (turn.translation.isNotBlank()) {
                            Text(
                                text = turn.translation,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
                // Per-turn action strip with the retranslate button at the
                // bottom-right of the bubble.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While busy, the spinner replaces the button, so the same turn cannot be sent
                    // for retranslation again until its id leaves the set.
                    if (busy) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(14.dp),
                            color = onBubble.copy(alpha = 0.7f),
                        )
                    } else {
                        IconButton(
                            onClick = onRetranslate,
                            modifier = Modifier.size(28.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Retranslate",
                                tint = onBubble.copy(alpha = 0.8f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds the Start/Stop toggle and Reset. Their enabled states come from the screen, so this row
 * keeps no state of its own.
 */
@Composable
private fun ControlRow(
    isListening: Boolean,
    micGranted: Boolean,
    canReset: Boolean,
    onToggle: () -> Unit,
    onReset: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(
            onClick = onToggle,
            enabled = micGranted,
            modifier = Modifier.weight(1f),
        ) {
            Icon(
                imageVector = if (isListening) Icons.Default.Stop else Icons.Default.Mic,
                contentDescription = null,
            )
            Spacer(Modifier.width(8.dp))
            Text(if (isListening) "Stop" else "Start")
        }
        // Not weighted, so it takes its content width and the toggle button fills the rest of the
        // row.
        OutlinedButton(
            onClick = onReset,
            enabled = canReset,
            content = {
                Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Reset")
            },
        )
    }
}
