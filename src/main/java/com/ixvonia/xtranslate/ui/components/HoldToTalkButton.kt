/*
 * Draws a card-style push-to-talk control showing a flag, a mic icon, a label and a status line,
 * and reports when a press starts and ends through two callbacks. The card's look follows the
 * caller's pressed flag, not the touch itself, so the caller must set pressed from those callbacks
 * to get the recording appearance. Gesture handling runs in a pointerInput block keyed on enabled.
 * The callbacks are read through updated state, so new lambdas take effect without restarting that
 * block.
 */
package com.ixvonia.xtranslate.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Hold-to-talk button. [onPressStart] runs when a press begins and
 * [onPressEnd] once it is released or cancelled.
 */
@Composable
fun HoldToTalkButton(
    label: String,
    flag: String,
    pressed: Boolean,
    enabled: Boolean,
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    val haptic = LocalHapticFeedback.current
    // Wrapped so the gesture coroutine, which restarts only when enabled changes, calls the
    // onPressStart and onPressEnd from the latest recomposition rather than the ones it captured
    // when it started.
    val currentOnStart = rememberUpdatedState(onPressStart)
    val currentOnEnd = rememberUpdatedState(onPressEnd)

    // Each visual value here switches on pressed. Pressed gives a fill of color with onPrimary
    // content; otherwise the fill is surfaceContainerHigh with onSurface content and a border at
    // 60% of color.
    val backgroundColor = if (pressed) color else MaterialTheme.colorScheme.surfaceContainerHigh
    val borderColor = if (pressed) color else color.copy(alpha = 0.6f)
    val contentColor = if (pressed) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
    val shape = RoundedCornerShape(20.dp)

    // A disabled button stays drawn at 40% opacity. While pressed, the border thickens from 1dp to
    // 2dp and the resting elevation drops from 4dp to 1dp.
    ElevatedCard(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .border(
                BorderStroke(if (pressed) 2.dp else 1.dp, borderColor),
                shape,
            )
            .pointerInput(enabled) {
                // Changing enabled restarts this block; when disabled it returns without
                // installing a detector, so touches trigger neither callback.
                if (!enabled) return@pointerInput
                // onPress runs on touch down: it gives haptic feedback, calls the start callback,
                // then suspends until the finger lifts or the gesture is cancelled. The end
                // callback runs in both cases because the result of tryAwaitRelease is ignored.
                detectTapGestures(
                    onPress = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        currentOnStart.value()
                        tryAwaitRelease()
                        currentOnEnd.value()
                    }
                )
            },
        shape = shape,
        colors = CardDefaults.elevatedCardColors(
            containerColor = backgroundColor,
        ),
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = if (pressed) 1.dp else 4.dp,
            pressedElevation = 1.dp,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = flag,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = null,
                        tint = contentColor,
                    )
                }
                // Limited to one line with an ellipsis, so a long label cannot make the card
                // taller.
                Text(
                    text = label,
                    color = contentColor,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The status text follows the pressed parameter, not the live touch.
                Text(
                    text = if (pressed) "Recording…" else "Hold to talk",
                    color = contentColor.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
