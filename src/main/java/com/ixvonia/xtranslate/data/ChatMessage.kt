package com.ixvonia.xtranslate.data

import kotlinx.serialization.Serializable

/** One chat message: a role ("system", "user" or "assistant") and its text. */
@Serializable
data class ChatMessage(val role: String, val content: String)
