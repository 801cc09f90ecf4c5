/*
 * Holds privacy options under snake_case JSON keys; each visibility field defaults to "public" and
 * each flag to true.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding an empty JSON object gives all the default values.
 */
@Serializable
data class PrivacySettings(
    @SerialName("watchlist_visibility") val watchlistVisibility: String = "public",
    @SerialName("alert_visibility")     val alertVisibility: String     = "public",
    @SerialName("show_target_value")    val showTargetValue: Boolean    = true,
    @SerialName("allow_copy")           val allowCopy: Boolean          = true,
    @SerialName("searchable")           val searchable: Boolean         = true,
    @SerialName("share_activity")       val shareActivity: Boolean      = true,
)
