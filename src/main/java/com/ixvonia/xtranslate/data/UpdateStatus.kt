package com.ixvonia.xtranslate.data

/**
 * Each call to UpdateChecker.check yields exactly one of these outcomes.
 */
sealed class UpdateStatus {
    /** Local apk matches or exceeds the latest published version. */
    data object UpToDate : UpdateStatus()

    /** A newer version is available; user should open [apkUrl] to download. */
    data class Available(
        val versionName: String,
        val versionCode: Int,
        val downloadPageUrl: String,
        val apkUrl: String,
    ) : UpdateStatus()

    /** Server unreachable, HTTP error, or response malformed. */
    data class Error(val message: String) : UpdateStatus()
}
