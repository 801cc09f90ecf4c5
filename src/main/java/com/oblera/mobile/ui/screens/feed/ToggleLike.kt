/*
 * Click callback that asks the feed to toggle the like on its event by id.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.FeedEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleLike(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val event: FeedEvent,
) : () -> Unit {
    override fun invoke() {
        // The suspend call runs in a new coroutine on the given scope, so the click returns at
        // once, and the work lasts only as long as that scope does.
        scope.launch { container.feed.toggleLike(event.id) }
    }
}
