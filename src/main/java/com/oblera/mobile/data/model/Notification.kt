/*
 * Holds one notification decoded by kotlinx.serialization; the source_user and created_at keys map
 * to camelCase properties.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the payload fall back to these defaults, and kind falls back to MY_ALERT.
 */
@Serializable
data class Notification(
    val id: String = "",
    val kind: String = NotificationKind.MY_ALERT,
    val title: String = "",
    val body: String = "",
    val symbol: String? = null,
    @SerialName("source_user") val sourceUser: User? = null,
    val read: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
