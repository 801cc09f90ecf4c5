package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

internal suspend fun settingsChannelUpdate3(container: AppContainer, v: Boolean) {
    // A failed write is shown as a toast and goes unreported to callers.
    runCatching {
        container.prefs.updateChannels(
            copyAlertPush = v,
        )
    }.onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
