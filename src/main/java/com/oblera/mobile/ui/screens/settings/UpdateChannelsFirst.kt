package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets inAppEnabled from enabled; runCatching discards any failure, so callers never see an error.
 */
internal suspend fun updateChannelsFirst(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(inAppEnabled = enabled) }
}
