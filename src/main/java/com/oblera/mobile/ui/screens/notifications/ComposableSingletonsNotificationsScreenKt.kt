/*
 * Holds the notifications screen's fixed Compose content as lambdas stored in object vals, so each
 * is built once and shared.
 */
package com.oblera.mobile.ui.screens.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.oblera.mobile.ui.components.EmptyState

/** 通知頁面共用的 Composable 片段。 */
internal object ComposableSingletonsNotificationsScreenKt {
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "通知",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The RowScope receiver lets this fill row-shaped slots such as a button's content.
     */
    internal val markAllReadText: @Composable RowScope.() -> Unit = {
        Text(
            text = "全部已讀",
        )
    }

    /**
     * The LazyItemScope receiver means it is only usable as an item inside a lazy list.
     */
    internal val emptyNotificationsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "目前沒有通知",
            subtitle = "價到通知觸發、跟單與社群互動都會出現在這裡。",
        )
    }
}
