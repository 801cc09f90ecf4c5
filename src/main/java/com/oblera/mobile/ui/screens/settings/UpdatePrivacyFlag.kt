package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

/**
 * Sets showTargetValue from enabled; runCatching discards any failure, so callers see none.
 */
internal suspend fun updatePrivacyFlag(container: AppContainer, enabled: Boolean) {
    runCatching { container.prefs.updatePrivacy(showTargetValue = enabled) }
}
