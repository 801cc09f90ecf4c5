/*
 * Serializable row pairing a User with push and in-app Boolean flags; each flag defaults to true
 * when absent, and inApp uses the JSON key in_app.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CopyTargetRow(
    val user: User = User(),
    val push: Boolean = true,
    @SerialName("in_app") val inApp: Boolean = true,
)
