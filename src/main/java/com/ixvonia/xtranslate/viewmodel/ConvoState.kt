package com.ixvonia.xtranslate.viewmodel

import com.ixvonia.xtranslate.data.Language
import com.ixvonia.xtranslate.data.Languages

/** State for the two-person conversation screen. */
data class ConvoState(
    val languageA: Language = Languages.Default,
    val languageB: Language = Languages.DefaultTarget,
    val isListening: Boolean = false,
    val hasApiKey: Boolean = false,
    val speakTranslations: Boolean = false,
    val turns: List<ConvoTurn> = emptyList(),
    /** Number of requests currently in flight. */
    val inFlight: Int = 0,
    val retranslating: Set<Long> = emptySet(),
    val error: String? = null,
)
