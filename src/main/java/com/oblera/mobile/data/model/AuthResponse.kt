/*
 * Serializable pairing of a token string with a User; missing fields decode to an empty token and
 * a default User.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String = "",
    val user: User = User(),
)
