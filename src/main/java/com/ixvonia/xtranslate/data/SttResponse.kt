/*
 * Carries the single text field read from a kotlinx-serialized response.
 */
package com.ixvonia.xtranslate.data

import kotlinx.serialization.Serializable

/**
 * Text has no default, so decoding fails when it is missing.
 */
@Serializable
data class SttResponse(
    val text: String,
)
