package com.ixvonia.xtranslate.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Synthesis request body: the text to speak, the voice, an optional language and the
 * output format.
 */
@Serializable
data class TtsRequest(
    val text: String,
    @SerialName("voice_id") val voiceId: String,
    val language: String? = null,
    @SerialName("output_format") val outputFormat: TtsOutputFormat = TtsOutputFormat(),
)
