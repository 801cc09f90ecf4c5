package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A watchlist group; color is a "#RRGGBB" string. */
@Serializable
data class Group(
    val id: String = "",
    val name: String = "",
    val color: String = "#2F6EA8",
    @SerialName("item_count") val itemCount: Int = 0,
)
