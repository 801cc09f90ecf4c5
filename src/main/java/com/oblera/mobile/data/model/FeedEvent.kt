package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 朋友圈一条动态。 */
@Serializable
data class FeedEvent(
    val id: String = "",
    val type: String = FeedType.POST,
    val actor: User = User(),
    val symbol: String? = null,
    val stock: Stock? = null,
    val quote: Quote? = null,
    @SerialName("alert_summary") val alertSummary: String? = null,
    @SerialName("fired_price") val firedPrice: Double? = null,
    val text: String? = null,
    @SerialName("post_alert") val postAlert: PostAlertInfo? = null,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    val liked: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("top_comments") val topComments: List<FeedComment> = emptyList(),
)
