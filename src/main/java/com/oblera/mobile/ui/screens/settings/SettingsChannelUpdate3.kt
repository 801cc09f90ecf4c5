package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun settingsChannelUpdate3(container: AppContainer, v: Boolean) {
    // A failed write is shown as a toast and goes unreported to callers.
    runCatching {
        container.prefs.updateChannels(
            copyAlertPush = v,
        )
    }.reportFailure(container)
}
