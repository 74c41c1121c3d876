package com.ixvonia.xtranslate.data

import kotlinx.serialization.Serializable

/** `response_format` object of a chat request. */
@Serializable
data class ResponseFormat(val type: String) {
    companion object {
        /** Asks the model to answer with a single JSON object. */
        val jsonObject = ResponseFormat("json_object")
    }
}
