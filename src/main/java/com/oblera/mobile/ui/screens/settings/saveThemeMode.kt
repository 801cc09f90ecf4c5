/*
 * Passes the value unchanged to settings' setThemeMode, with no validation or error handling.
 */
package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

suspend fun saveThemeMode(container: AppContainer, value: String) = container.settings.setThemeMode(value)
