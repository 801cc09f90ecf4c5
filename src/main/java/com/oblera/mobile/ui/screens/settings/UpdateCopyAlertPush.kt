package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun updateCopyAlertPush(container: AppContainer, v: Boolean) {
    // A failed write is shown as a toast and goes unreported to callers.
    runCatching {
        container.prefs.updateChannels(
            copyAlertPush = v,
        )
    }.reportFailure(container)
}
