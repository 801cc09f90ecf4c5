/*
 * Groups an icon, its tint colour, a title and a description into one value.
 */
package com.oblera.mobile.ui.screens.auth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Feature(
    val icon: ImageVector,
    val tint: Color,
    val title: String,
    val desc: String,
)
