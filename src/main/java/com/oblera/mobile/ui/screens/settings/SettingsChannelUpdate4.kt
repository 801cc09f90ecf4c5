package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

internal suspend fun settingsChannelUpdate4(container: AppContainer, v: Boolean) {
    runCatching {
        // Passes only copyAlertInApp by name, so one call changes one argument.
        container.prefs.updateChannels(
            copyAlertInApp = v,
        )
    }.onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
