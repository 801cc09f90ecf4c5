package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

/** A listed stock. Missing keys decode as empty strings. */
@Serializable
data class Stock(
    val symbol: String = "",
    val name: String = "",
    val industry: String = "",
    val market: String = "",
)
