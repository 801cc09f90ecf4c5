/*
 * Error carrying a numeric status, a code string and a message.
 */
package com.oblera.mobile.data.api

class ApiException(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message)
