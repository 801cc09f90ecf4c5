/*
 * Error body shape. Missing fields take defaults, so partial bodies still decode.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(val error: String = "error", val message: String = "")
