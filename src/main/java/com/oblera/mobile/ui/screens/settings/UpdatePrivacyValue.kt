package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer
import kotlinx.coroutines.CancellationException

/**
 * Passes value unchanged as watchlistVisibility; any thrown failure is caught and shown as a toast.
 */
internal suspend fun updatePrivacyValue(container: AppContainer, value: String) {
    runCatching { container.prefs.updatePrivacy(watchlistVisibility = value) }
        .onFailure { if (it !is CancellationException) container.toast.show(it.message ?: "更新失敗") }
}
