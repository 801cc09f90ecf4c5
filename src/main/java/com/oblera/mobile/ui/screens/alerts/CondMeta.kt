/*
 * Pairs a string value with the label, description, tone colour and icon used to show it.
 */
package com.oblera.mobile.ui.screens.alerts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class CondMeta(
    val value: String,
    val label: String,
    val desc: String,
    val tone: Color,
    val icon: ImageVector,
)
