package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

/** One daily OHLCV bar; date is ISO 8601. */
@Serializable
data class KBar(
    val date: String = "",
    val open: Double = 0.0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val close: Double = 0.0,
    val volume: Long = 0,
)
