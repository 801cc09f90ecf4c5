package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Passes value unchanged as alertVisibility; callers get no signal if the update throws.
 */
internal suspend fun updateAlertVisibility(container: AppContainer, value: String) {
    runCatching { container.prefs.updatePrivacy(alertVisibility = value) }
        .reportFailure(container)
}
