/*
 * Wraps the app's content in a Material theme whose colour scheme follows the theme-mode setting.
 * It also provides the rise/fall colours for the chosen convention through LocalRiseColors, so any
 * composable inside can read both.
 */
package com.oblera.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF2F6EA8)

/**
 * App theme. [themeMode] is "light", "dark" or "system"; [riseConv] picks the rise/fall colours
 * that [LocalRiseColors] provides (see [riseColors]).
 */
@Composable
fun SbTheme(themeMode: String, riseConv: String, content: @Composable () -> Unit) {
    // Any other mode string, an unknown one included, follows the system's dark setting.
    val dark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    val scheme = if (dark) darkColorScheme(primary = Color(0xFF9CC4F0)) else lightColorScheme(primary = Brand)
    CompositionLocalProvider(LocalRiseColors provides riseColors(riseConv)) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
