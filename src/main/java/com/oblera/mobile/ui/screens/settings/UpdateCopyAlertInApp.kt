package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun updateCopyAlertInApp(container: AppContainer, v: Boolean) {
    runCatching {
        // Passes only copyAlertInApp by name, so one call changes one argument.
        container.prefs.updateChannels(
            copyAlertInApp = v,
        )
    }.reportFailure(container)
}
