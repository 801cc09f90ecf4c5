/*
 * Builds one lazy-list row by looking up the event at the given index, wrapping its actor, stock,
 * like and comment actions in small callback objects, and handing them to FeedCard.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.FeedEvent
import kotlinx.coroutines.CoroutineScope

/** Row content for one feed event; each card callback is remembered against what it captures. */
internal class FeedItemContent(
    private val items: List<FeedEvent>,
    private val nav: NavHostController,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val commentsEvent: MutableState<FeedEvent?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val event = items[index]
        val onActor = remember(nav, event) { NavigateToActor(nav, event) }
        val onStock = remember(event, nav) { NavigateToStock(event, nav) }
        val onLike = remember(coroutineScope, container, event) { ToggleLike(coroutineScope, container, event) }
        // commentsEvent is not a key here, so a different state object passed in later would not
        // reach a callback that is already remembered.
        val onComments = remember(event) { SelectComments(event, commentsEvent) }
        FeedCard(
            event,
            onActor,
            onStock,
            onLike,
            onComments,
        )
    }
}
