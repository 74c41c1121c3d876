/*
 * Declares Retrofit suspend endpoints for chat, speech-to-text and text-to-speech, all relative to
 * the client's base URL.
 */
package com.ixvonia.xtranslate.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface XaiApi {

    @POST("v1/chat/completions")
    suspend fun chat(@Body req: ChatRequest): ChatResponse

    /**
     * Format and language are sent as text parts. The audio part supplies its own field name and
     * filename.
     */
    @Multipart
    @POST("v1/stt")
    suspend fun stt(
        @Part("format") format: RequestBody,
        @Part("language") language: RequestBody,
        @Part file: MultipartBody.Part,
    ): SttResponse

    /** Returns the raw audio body; the caller is responsible for closing it. */
    @POST("v1/tts")
    suspend fun tts(@Body req: TtsRequest): ResponseBody
}
