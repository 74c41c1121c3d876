package com.ixvonia.xtranslate.viewmodel

/** A turn with its translation, as the Conversation screen displays it. */
data class ConvoTurn(
    val id: Long,
    val languageCode: String,
    val original: String,
    val translation: String,
)
