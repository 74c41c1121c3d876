package com.ixvonia.xtranslate.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object XaiApiFactory {

    /** Stable placeholder so Retrofit's baseUrl is never empty. */
    private const val PLACEHOLDER_BASE = "https://api.x.ai/"

    /**
     * Extra fields in responses are ignored instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Build a Retrofit client backed by an OkHttp interceptor that:
     *
     *  - Resolves the *current* API key from [keyProvider] for every request, so
     *    key edits take effect without rebuilding Retrofit.
     *
     *  - Resolves the *current* base URL from [baseUrlProvider] and rewrites
     *    scheme/host/port to whatever the user configured. The real xAI API is the
     *    default.
     */
    fun create(
        baseUrlProvider: () -> String = { PLACEHOLDER_BASE },
        keyProvider: () -> String,
    ): XaiApi {
        val authInterceptor = Interceptor { chain ->
            val key = keyProvider().trim()
            // With a blank key the request goes out without any Authorization header, not with
            // "Bearer ".
            val req = if (key.isEmpty()) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .addHeader("Authorization", "Bearer $key")
                    .build()
            }
            chain.proceed(req)
        }

        val baseUrlInterceptor = Interceptor { chain ->
            val original = chain.request()
            // An unparseable configured URL leaves the request on the placeholder host.
            val target = baseUrlProvider().toHttpUrlOrNull() ?: return@Interceptor chain.proceed(original)
            val rewritten = original.url.newBuilder()
                .scheme(target.scheme)
                .host(target.host)
                .port(target.port)
                .build()
            chain.proceed(original.newBuilder().url(rewritten).build())
        }

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        // Interceptors run in order: the URL is rewritten before the key is attached, and logging
        // sees the final request.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(baseUrlInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .build()

        // The base URL stays fixed; the interceptors pick up setting changes per request, so
        // Retrofit is never rebuilt.
        val retrofit = Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        return retrofit.create(XaiApi::class.java)
    }
}
