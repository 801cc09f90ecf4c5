/*
 * Holds one price alert as a kotlinx.serialization record whose snake_case wire keys map to
 * camelCase properties through @SerialName.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when keys are absent. A bare object
 * yields condition price_gte, repeat once, status active, publishToFeed false and default
 * channels. It gives empty strings for id, userId, symbol and createdAt, and null for the
 * thresholds, cooldown, expiry, note and firedAt.
 */
@Serializable
data class Alert(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    val symbol: String = "",
    @SerialName("stock_name") val stockName: String? = null,
    val condition: String = "price_gte",
    val target: Double? = null,
    val pct: Double? = null,
    @SerialName("pct_dir") val pctDir: String? = null,
    @SerialName("range_high") val rangeHigh: Double? = null,
    @SerialName("range_low") val rangeLow: Double? = null,
    @SerialName("volume_mult") val volumeMult: Double? = null,
    val repeat: String = "once",
    @SerialName("cooldown_sec") val cooldownSec: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val note: String? = null,
    @SerialName("publish_to_feed") val publishToFeed: Boolean = false,
    val channels: AlertChannels = AlertChannels(),
    val status: String = "active",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("fired_at") val firedAt: String? = null,
)
