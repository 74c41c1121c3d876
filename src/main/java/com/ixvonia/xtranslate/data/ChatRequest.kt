package com.ixvonia.xtranslate.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Chat completions request body; response_format is left out when null. */
@Serializable
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    @SerialName("response_format") val responseFormat: ResponseFormat? = null,
)
