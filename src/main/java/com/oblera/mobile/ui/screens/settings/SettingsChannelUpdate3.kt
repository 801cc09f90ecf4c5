package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun settingsChannelUpdate3(container: AppContainer, v: Boolean) {
    // The Result is discarded, so a failed write goes unreported to callers.
    runCatching {
        container.prefs.updateChannels(
            copyAlertPush = v,
        )
    }
}
