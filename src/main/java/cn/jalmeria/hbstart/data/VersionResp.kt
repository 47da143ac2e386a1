package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The version check's answer; absent keys mean no update and no notice.
 */
@Serializable
data class VersionResp(
    @SerialName("latest_version") val latestVersion: String = "",
    @SerialName("must_update") val mustUpdate: Boolean = false,
    @SerialName("need_update") val needUpdate: Boolean = false,
    @SerialName("download_url") val downloadUrl: String = "",
    val notice: String = "",
    @SerialName("dev_mode") val devMode: Boolean = false,
)
