/*
 * Per-alert delivery switches. A field missing from JSON decodes as true.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlertChannels(
    val push: Boolean = true,
    @SerialName("in_app") val inApp: Boolean = true,
)
