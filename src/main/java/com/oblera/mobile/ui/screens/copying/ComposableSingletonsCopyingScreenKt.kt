/*
 * Holds fixed Compose content lambdas for the copying screen: a title, a search icon, an
 * empty-list item and several button labels. Each is created once as a field value, so callers
 * pass the same instance instead of building a new lambda on every recomposition. None takes
 * parameters, and the only state any of them reads is the theme's error color.
 */
package com.oblera.mobile.ui.screens.copying

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.oblera.mobile.ui.components.EmptyState

object ComposableSingletonsCopyingScreenKt {
    internal val myOrdersTitle: @Composable () -> Unit = {
      Text(text="我的跟單", fontWeight = FontWeight.Bold)
    }
    internal val searchUserIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, contentDescription="搜尋使用者")
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as item content in a lazy list.
     */
    internal val emptyOrdersItem: @Composable LazyItemScope.() -> Unit = {
      EmptyState(
        title = "還沒有跟單任何人",
        subtitle = "到別人的個人頁按「跟單」，他的價到通知觸發時你也會收到通知。",
      )
    }
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so these labels
     * can be passed to them as-is.
     */
    internal val adjustPipeButtonText: @Composable RowScope.() -> Unit = {
      Text("調整管道")
    }
    /**
     * The error color is read from MaterialTheme at composition, so it follows whichever theme
     * encloses the caller.
     */
    internal val confirmCancelText: @Composable RowScope.() -> Unit = {
      Text(
                      text = "確認取消？",
                      color = MaterialTheme.colorScheme.error,
                      fontWeight = FontWeight.Bold
                  )
    }
    internal val cancelOrderButtonText: @Composable RowScope.() -> Unit = {
      Text(
                        text = "取消跟單",
                        color = MaterialTheme.colorScheme.error
                    )
    }
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
      Text("儲存", fontWeight = FontWeight.Bold)
    }
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
      Text("取消")
    }
}
