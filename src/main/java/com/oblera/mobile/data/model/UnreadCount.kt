package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

/** Shape of the unread-count response ({"count": n}). */
@Serializable
data class UnreadCount(val count: Int = 0)
