package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

internal suspend fun settingsChannelUpdate2(container: AppContainer, v: Boolean) {
    runCatching {
        // Only the myAlertInApp argument is named here; v is forwarded unchanged.
        container.prefs.updateChannels(
            myAlertInApp = v,
        )
    }.onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
