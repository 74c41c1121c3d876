package com.ixvonia.xtranslate.data

import kotlinx.serialization.Serializable

/** The API an API key belongs to, with its default base URL. */
@Serializable
enum class ApiProvider(val baseUrl: String) {
    Xai("https://api.x.ai/");

    companion object {
        /** The provider that [key] belongs to; xAI is the only one. */
        fun detect(key: String): ApiProvider = Xai
    }
}
