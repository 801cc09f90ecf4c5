package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun updateMyAlertPush(container: AppContainer, v: Boolean) {
    // Any failure from updateChannels is caught and shown as a toast; callers never see it.
    runCatching {
        container.prefs.updateChannels(
            myAlertPush = v,
        )
    }.reportFailure(container)
}
