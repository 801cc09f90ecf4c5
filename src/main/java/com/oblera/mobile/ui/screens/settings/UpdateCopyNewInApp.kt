package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets copyNewInApp from enabled; a failure is shown as a toast, never thrown.
 */
internal suspend fun updateCopyNewInApp(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(copyNewInApp = enabled) }
        .reportFailure(container)
}
