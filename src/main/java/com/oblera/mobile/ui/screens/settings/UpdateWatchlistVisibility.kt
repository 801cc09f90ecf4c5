package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Passes value unchanged as watchlistVisibility; any thrown failure is caught and shown as a toast.
 */
internal suspend fun updateWatchlistVisibility(container: AppContainer, value: String) {
    runCatching { container.prefs.updatePrivacy(watchlistVisibility = value) }
        .reportFailure(container)
}
