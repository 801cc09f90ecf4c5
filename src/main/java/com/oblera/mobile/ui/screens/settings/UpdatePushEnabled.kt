/*
 * Sets only pushEnabled through updateChannels; any exception is caught and passed to
 * reportFailure, not rethrown to callers.
 */
package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun updatePushEnabled(container: AppContainer, v: Boolean) {
    runCatching {
        container.prefs.updateChannels(
            pushEnabled = v,
        )
    }.reportFailure(container)
}
