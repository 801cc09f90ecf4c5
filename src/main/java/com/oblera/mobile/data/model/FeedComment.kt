/*
 * Holds one serializable comment attached to a feed event.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON with missing keys still decodes.
 */
@Serializable
data class FeedComment(
    val id: String = "",
    @SerialName("event_id") val eventId: String = "",
    val actor: User = User(),
    val text: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
