package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun updateMyAlertInApp(container: AppContainer, v: Boolean) {
    runCatching {
        // Only the myAlertInApp argument is named here; v is forwarded unchanged.
        container.prefs.updateChannels(
            myAlertInApp = v,
        )
    }.reportFailure(container)
}
