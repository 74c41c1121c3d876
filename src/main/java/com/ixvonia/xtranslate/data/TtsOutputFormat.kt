package com.ixvonia.xtranslate.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `output_format` object of a TTS request. `sample_rate` and `bit_rate` are integers;
 * `bit_rate` may be null.
 */
@Serializable
data class TtsOutputFormat(
    val codec: String = "mp3",
    @SerialName("sample_rate") val sampleRate: Int = 24_000,
    @SerialName("bit_rate") val bitRate: Int? = 128_000,
)
