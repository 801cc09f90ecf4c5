/*
 * Passes the value unchanged to settings' setRiseConv, with no validation or error handling.
 */
package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

suspend fun saveRiseConv(container: AppContainer, value: String) = container.settings.setRiseConv(value)
