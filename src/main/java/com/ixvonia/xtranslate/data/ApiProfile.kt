package com.ixvonia.xtranslate.data

import kotlinx.serialization.Serializable

/** A saved API key with its label, provider and the base URL its requests go to. */
@Serializable
data class ApiProfile(
    val id: String,
    val label: String,
    val key: String,
    val provider: ApiProvider = ApiProvider.Xai,
    val baseUrl: String = provider.baseUrl,
) {
    companion object {
        /** For example "Xai …1234": the provider and the key's last four characters. */
        fun defaultLabel(provider: ApiProvider, key: String): String = "${provider.name} …${key.takeLast(4)}"
    }
}
