/*
 * Describes one alert record for JSON through kotlinx.serialization, mapping snake_case keys such
 * as stock_name to camelCase properties.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes.
 */
@Serializable
data class PublicAlert(
    val id: String = "",
    val symbol: String = "",
    @SerialName("stock_name") val stockName: String = "",
    val condition: String = "price_gte",
    val target: Double? = null,
    val repeat: String = "once",
    @SerialName("created_at") val createdAt: String = "",
    val status: String = "active",
    @SerialName("fired_at") val firedAt: String? = null,
)
