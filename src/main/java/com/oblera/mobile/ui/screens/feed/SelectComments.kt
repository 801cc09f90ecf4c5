/*
 * Click callback that writes its event into the shared commentsEvent state, so Compose code
 * reading that state recomposes with this event.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.compose.runtime.MutableState
import com.oblera.mobile.data.model.FeedEvent

internal class SelectComments(
    private val event: FeedEvent,
    private val commentsEvent: MutableState<FeedEvent?>,
) : () -> Unit {
    override fun invoke() {
        commentsEvent.value = event
    }
}
