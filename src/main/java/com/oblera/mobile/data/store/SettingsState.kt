package com.oblera.mobile.data.store

/**
 * Immutable snapshot of the app settings: [themeMode] selects the theme, [riseConv] the rise/fall
 * color convention, and [apiBaseUrl] is the server origin.
 */
data class SettingsState(
    val themeMode: String = "system",
    val riseConv: String = "tw",
    val apiBaseUrl: String = "http://10.0.2.2:8090",
)
