package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

/**
 * Sets inAppEnabled from enabled; a failure is shown as a toast, so callers never see an error.
 */
internal suspend fun updateChannelsFirst(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updateChannels(inAppEnabled = enabled) }
        .onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
