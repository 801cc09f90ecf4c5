package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets ticketInApp from enabled; runCatching discards the result, so failures stay silent.
 */
internal suspend fun updateChannelsThird(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(ticketInApp = enabled) }
}
