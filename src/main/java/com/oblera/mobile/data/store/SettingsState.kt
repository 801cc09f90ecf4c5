package com.oblera.mobile.data.store

/**
 * Immutable snapshot of the app settings: [themeMode] selects the theme, [riseConv] the rise/fall
 * color convention, and [apiBaseUrl] is the server origin.
 */
data class SettingsState(
    val themeMode: String = "system",
    val riseConv: String = "tw",
    val apiBaseUrl: String = DEFAULT_API_BASE_URL,
)
