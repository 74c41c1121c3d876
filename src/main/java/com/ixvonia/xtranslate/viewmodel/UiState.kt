package com.ixvonia.xtranslate.viewmodel

import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages
import com.ixvonia.xtranslate.data.Voice

/**
 * recordingDirection is null by default, otherwise naming the active mic; theirVoice defaults to
 * Sal rather than Voice.Default.
 */
data class UiState(
    val source: Language = Languages.Default,
    val target: Language = Languages.DefaultTarget,
    val myVoice: Voice = Voice.Default,
    val theirVoice: Voice = Voice.Sal,
    val hasApiKey: Boolean = false,
    val isRecording: Boolean = false,
    val recordingDirection: Direction? = null,
    /** True while work is in progress. */
    val isBusy: Boolean = false,
    val sourceText: String = "",
    val translatedText: String = "",
    val error: String? = null,
)
