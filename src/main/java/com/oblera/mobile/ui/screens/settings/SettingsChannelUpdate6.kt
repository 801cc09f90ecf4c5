package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

internal suspend fun settingsChannelUpdate6(container: AppContainer, v: Boolean) {
    // Returns Unit either way; the caller cannot tell whether push was saved.
    runCatching {
        container.prefs.updateChannels(
            pushEnabled = v,
        )
    }.onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
