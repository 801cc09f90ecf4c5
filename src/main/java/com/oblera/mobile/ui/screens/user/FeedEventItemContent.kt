/*
 * Draws one feed event row for a lazy list slot, looking the event up by index and padding it on
 * the sides and below.
 */
package com.oblera.mobile.ui.screens.user

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.model.FeedEvent

internal class FeedEventItemContent(private val items: List<FeedEvent>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and the LazyItemScope argument is not used.
        val event = items[index]
        Box(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp)) {
            UserFeedEventRow(event = event)
        }
    }
}
