/*
 * Keeps the user profile screen's fixed composable pieces in one object: button labels, tab
 * labels, a back icon, an empty-state list item and a spacer. Each lambda is created once when the
 * object initialises and is then reused.
 */
package com.oblera.mobile.ui.screens.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsUserProfileScreen {
    /**
     * The RowScope receiver fits Row-scoped content slots, such as the content of a Material 3
     * button.
     */
    internal val followingButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("追蹤中")
        }

    internal val followButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("追蹤")
        }

    internal val openCopyTradeLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("開啟跟單", fontWeight = FontWeight.Bold)
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }

    /**
     * The LazyItemScope receiver makes this and bottomSpacer usable as lazy-list item content;
     * this one passes two fixed strings and true to EmptyTabState.
     */
    internal val privatePriceAlertsState: @Composable LazyItemScope.() -> Unit =
        @Composable {
            EmptyTabState("對方將價到通知設為私密或僅限追蹤者。", "價到通知不公開", true)
        }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Adds a fixed 40 dp vertical gap as a list item.
            Spacer(Modifier.height(40.dp))
        }

    /**
     * With no receiver, this lambda and the two tab labels fit plain composable slots. Icon's
     * second argument is its accessibility content description.
     */
    internal val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
        }

    internal val activityTabLabel: @Composable () -> Unit =
        @Composable {
            Text("動態")
        }

    internal val priceAlertTabLabel: @Composable () -> Unit =
        @Composable {
            Text("價到通知")
        }
}
