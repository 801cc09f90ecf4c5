package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

internal suspend fun settingsChannelUpdate1(container: AppContainer, v: Boolean) {
    // Any failure from updateChannels is caught and shown as a toast; callers never see it.
    runCatching {
        container.prefs.updateChannels(
            myAlertPush = v,
        )
    }.onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
