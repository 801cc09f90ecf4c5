/*
 * Refreshes the main feed and then the following feed; if the first call throws, the second never
 * runs.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.AppContainer

internal suspend fun refreshFeed(container: AppContainer) {
    container.feed.refresh()
    container.feed.refreshFollowing()
}
