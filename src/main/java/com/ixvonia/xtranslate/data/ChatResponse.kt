/*
 * Serializable chat reply: a list of choices, each wrapping one ChatMessage.
 */
package com.ixvonia.xtranslate.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatResponse(val choices: List<Choice>) {
    @Serializable
    data class Choice(val message: ChatMessage)
}
