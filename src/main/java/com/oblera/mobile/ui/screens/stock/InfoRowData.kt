/*
 * Holds one display row: a key, a value and an optional colour.
 */
package com.oblera.mobile.ui.screens.stock

import androidx.compose.ui.graphics.Color

internal data class InfoRowData(
    val key: String,
    val value: String,
    val color: Color?,
)
