/*
 * Holds a tab's label plus separate icons for unselected and selected states.
 */
package com.oblera.mobile.ui.screens.home

import androidx.compose.ui.graphics.vector.ImageVector

data class TabSpec(
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)
