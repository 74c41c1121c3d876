package com.ixvonia.xtranslate.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The distribution server's latest.json; missing values read as 0 and "". */
@Serializable
data class ReleaseInfo(
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    val filename: String = "",
)
