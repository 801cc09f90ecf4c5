package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets copyNewInApp from enabled; runCatching discards the result, so failures stay silent.
 */
internal suspend fun updateChannelsThird(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(copyNewInApp = enabled) }
}
