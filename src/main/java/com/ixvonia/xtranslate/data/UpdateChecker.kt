/*
 * Checks a release metadata endpoint for a newer build and turns the outcome into an UpdateStatus.
 * The network call runs on the IO dispatcher. The version code in the response is compared with
 * the running one, and download links are built from the same base URL.
 */
package com.ixvonia.xtranslate.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches `<distributionUrl>/latest.json` and decides whether a newer build is available
 * than the one currently running. Only reports the result; nothing is downloaded or
 * installed here.
 */
class UpdateChecker(
    private val client: OkHttpClient = defaultClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun check(distributionUrl: String, currentVersionCode: Int): UpdateStatus =
        withContext(Dispatchers.IO) {
            val base = distributionUrl.trim().trimEnd('/')
            if (base.isEmpty()) return@withContext UpdateStatus.Error("No distribution URL configured.")

            val request = Request.Builder().url(base + METADATA_PATH).get().build()
            try {
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        return@withContext UpdateStatus.Error("HTTP ${resp.code}")
                    }
                    // A missing body becomes "", which fails decoding and lands in the catch as an
                    // Error.
                    val payload = resp.body?.string().orEmpty()
                    val info = json.decodeFromString(ReleaseInfo.serializer(), payload)
                    // A non-positive code is treated as absent rather than as an old version.
                    if (info.versionCode <= 0) {
                        return@withContext UpdateStatus.Error(
                            "Server returned no version_code; older release?"
                        )
                    }
                    // Equal codes count as current: server 42 and local 42 give UpToDate.
                    if (info.versionCode <= currentVersionCode) {
                        return@withContext UpdateStatus.UpToDate
                    }
                    // An empty name with code 42 is shown as "v42".
                    val pretty = info.versionName.ifEmpty { "v" + info.versionCode }
                    val apkUrl = if (info.filename.isNotEmpty()) {
                        "$base/download/${info.filename}"
                    } else {
                        base
                    }
                    UpdateStatus.Available(
                        versionName = pretty,
                        versionCode = info.versionCode,
                        downloadPageUrl = base,
                        apkUrl = apkUrl,
                    )
                }
            } catch (t: Throwable) {
                // Network, I/O and decode failures are reported with their message, or with the
                // exception class name if there is none.
                UpdateStatus.Error(t.message ?: t.javaClass.simpleName)
            }
        }

    companion object {
        private const val METADATA_PATH = "/latest.json"

        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
    }
}
