package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A live quote. limitUp and limitDown are the day's price limits; change and changePct are
 * measured from prevClose.
 */
@Serializable
data class Quote(
    val symbol: String = "",
    val price: Double = 0.0,
    @SerialName("prev_close") val prevClose: Double = 0.0,
    val open: Double = 0.0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val volume: Double = 0.0,
    val change: Double = 0.0,
    @SerialName("change_pct") val changePct: Double = 0.0,
    @SerialName("limit_up") val limitUp: Double? = null,
    @SerialName("limit_down") val limitDown: Double? = null,
    @SerialName("updated_at") val updatedAt: String = "",
)
