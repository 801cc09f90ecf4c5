package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets showTargetValue from enabled; a failure is shown as a toast, so callers see none.
 */
internal suspend fun updateShowTargetValue(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updatePrivacy(showTargetValue = enabled) }
        .reportFailure(container)
}
