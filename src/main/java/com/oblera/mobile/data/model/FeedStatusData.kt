/*
 * Carries a feed's status as nullable serializable strings; any key absent from the JSON decodes
 * to null.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedStatusData(
    val state: String? = null,
    val session: String? = null,
    @SerialName("last_update") val lastUpdate: String? = null,
)
