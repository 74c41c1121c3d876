/*
 * Defines the app's fixed set of destinations as singleton objects, each pairing a route path
 * string with a display label and a Material icon. Because the class is sealed, a when over Route
 * can cover every destination without an else branch.
 */
package com.ixvonia.xtranslate

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** App destinations, each with a route path, a label and an icon. */
sealed class Route(val path: String, val label: String, val icon: ImageVector) {
    data object Convo : Route("convo", "Convo", Icons.Default.Forum)
    data object Scan : Route("scan", "Scan", Icons.Default.CameraAlt)
    /**
     * The label need not match the path: this destination is reached by "voice_text" but shows
     * "Listen".
     */
    data object VoiceText : Route("voice_text", "Listen", Icons.Default.Mic)
    data object TextVoice : Route("text_voice", "Type", Icons.Default.Keyboard)
    data object VoiceVoice : Route("voice_voice", "Voice", Icons.Default.RecordVoiceOver)
    data object Settings : Route("settings", "Settings", Icons.Default.Settings)
}
