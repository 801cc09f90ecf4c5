package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user's public page: the user, their counts, and the viewer's relation to them. */
@Serializable
data class UserProfile(
    val user: User = User(),
    @SerialName("followers_count") val followersCount: Int = 0,
    @SerialName("following_count") val followingCount: Int = 0,
    @SerialName("watch_count") val watchCount: Int = 0,
    @SerialName("is_following") val isFollowing: Boolean = false,
    @SerialName("is_copying") val isCopying: Boolean = false,
    @SerialName("allow_copy") val allowCopy: Boolean = true,
    @SerialName("is_self") val isSelf: Boolean = false,
)
