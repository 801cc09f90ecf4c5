/*
 * Holds a post's alert condition, optional target and status, using defaults when fields are
 * absent.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PostAlertInfo(
    val condition: String = "price_gte",
    val target: Double? = null,
    val status: String = "active",
)
