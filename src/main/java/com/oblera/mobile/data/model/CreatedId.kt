package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

/** Shape of creation responses ({"id": "..."}). */
@Serializable
data class CreatedId(val id: String = "")
