package com.zenridor.driver.api.models

import com.google.gson.annotations.SerializedName

/**
 * Native-app update manifest; [url] points at the APK to install.
 */
data class AppUpdate(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("min_version_code") val minVersionCode: Int = 0,
    val url: String? = null,
    val notes: String? = null,
)
