package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

/**
 * A member as the server shows them to others. Every field has a default, so a partial payload
 * still decodes.
 */
@Serializable
data class User(
    val id: String = "",
    val name: String = "",
    val email: String? = null,
    val avatar: String? = null,
    val bio: String? = null,
)
