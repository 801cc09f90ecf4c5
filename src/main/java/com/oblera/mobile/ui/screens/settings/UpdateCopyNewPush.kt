package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets copyNewPush from enabled; any failure is shown as a toast here, never reported to callers.
 */
internal suspend fun updateCopyNewPush(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(copyNewPush = enabled) }
        .reportFailure(container)
}
