/*
 * Sets only socialPush through updateChannels; a thrown failure goes to reportFailure instead of
 * the caller.
 */
package com.oblera.mobile.ui.screens.settings

import com.oblera.mobile.data.AppContainer

internal suspend fun updateSocialPush(container: AppContainer, v: Boolean) {
    runCatching {
        container.prefs.updateChannels(
            socialPush = v,
        )
    }.reportFailure(container)
}
