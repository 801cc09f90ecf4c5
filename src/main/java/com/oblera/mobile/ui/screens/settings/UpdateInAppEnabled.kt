package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets inAppEnabled from enabled; a failure is shown as a toast, so callers never see an error.
 */
internal suspend fun updateInAppEnabled(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(inAppEnabled = enabled) }
        .reportFailure(container)
}
