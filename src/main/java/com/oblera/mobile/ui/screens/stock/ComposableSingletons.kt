package com.oblera.mobile.ui.screens.stock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambda instances used by StockDetailScreen.kt.
internal object ComposableSingletons {

    /**
     * Each val holds a single lambda created when this object first loads and reused on every
     * recomposition. That sharing works only because no lambda captures caller state.
     * MaterialTheme colors and typography are read inside the bodies, so they follow the caller's
     * theme at draw time rather than being fixed at creation. The RowScope receivers match the
     * content slot of Material3 buttons; the other lambdas fit plain label or icon slots.
     * cancelButtonText and deleteAlertCancelButtonText are identical but separate, so editing one
     * leaves the other dialog unchanged.
     */
    // Not named StockDetailScreenKt: that JVM name (ComposableSingletons$StockDetailScreenKt) is the
    // one the Compose compiler gives the lambdas of StockDetailScreen.kt.
    object StockDetailScreen {

        // back arrow icon
        val backIcon: @Composable () -> Unit =
            { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }

        // "分時" label
        val timeLabel: @Composable () -> Unit =
            { Text("分時") }

        // "K 線" label
        val kLineLabel: @Composable () -> Unit =
            { Text("K 線") }

        // close icon for clearing the set price
        val closeIconLabel: @Composable () -> Unit =
            { Icon(Icons.Filled.Close, "取消設價", Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant) }

        // button text for creating a price alert
        val createAlertButtonText: @Composable RowScope.() -> Unit =
            { Text("建立價到通知", fontWeight = FontWeight.Bold) }

        // "更多設定" button text
        val moreSettingsButtonText: @Composable RowScope.() -> Unit =
            { Text("更多設定") }

        // new-group label
        val addGroupLabel: @Composable () -> Unit =
            { Text("＋ 新群組", modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium) }

        // group name label
        val groupNameLabel: @Composable () -> Unit =
            { Text("群組名稱") }

        // "建立" button text
        val createButtonText: @Composable RowScope.() -> Unit =
            { Text("建立", fontWeight = FontWeight.Bold) }

        // "取消" button text
        val cancelButtonText: @Composable RowScope.() -> Unit =
            { Text("取消") }

        // add button content, icon + text
        val addButtonContent: @Composable RowScope.() -> Unit = {
            Icon(Icons.Filled.Add, null, Modifier.size(15.dp))
            Spacer(Modifier.width(4.dp))
            Text("新增")
        }

        // "刪除" button text
        val deleteButtonText: @Composable RowScope.() -> Unit =
            { Text("刪除", color = MaterialTheme.colorScheme.error) }

        // "取消" button text in the delete-alert dialog
        val deleteAlertCancelButtonText: @Composable RowScope.() -> Unit =
            { Text("取消") }

        // delete-alert dialog title
        val deleteAlertLabel: @Composable () -> Unit =
            { Text("刪除價到通知") }
    }
}
