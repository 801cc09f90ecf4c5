package com.oblera.mobile.ui.screens.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * GroupManagerSheet 共用的 composable lambda（按鈕文字、圖示、dialog 標題與欄位 label）。
 */
internal object ComposableSingletonsGroupManagerSheet {
    // Icon(KeyboardArrowUp) — 上移
    internal val moveUpIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowUp, "上移", Modifier.size(16.dp))
    }

    // Icon(KeyboardArrowDown) — 下移
    internal val moveDownIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, "下移", Modifier.size(16.dp))
    }

    // Icon(Delete) — 刪除，使用 error 色
    internal val deleteGroupIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            "刪除",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // 編輯 dialog 標題 — "編輯群組"
    internal val editGroupDialogTitle: @Composable () -> Unit = {
        Text("編輯群組")
    }

    // 刪除 dialog 標題 — "刪除群組"
    internal val deleteGroupDialogTitle: @Composable () -> Unit = {
        Text("刪除群組")
    }

    // TextField label slot — "名稱"
    internal val groupNameLabel: @Composable () -> Unit = {
        Text("名稱")
    }

    // TextButton text — "完成"（粗體）
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("完成", fontWeight = FontWeight.Bold)
    }

    // 刪除 dialog 確認鈕 text — "刪除"，使用 error 色
    internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text("刪除", color = MaterialTheme.colorScheme.error)
    }

    // 刪除 dialog 取消鈕 text — "取消"
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // 新增欄位 label — "新增群組名稱"
    internal val newGroupNameLabel: @Composable () -> Unit = {
        Text("新增群組名稱")
    }

    // Button text — "新增"
    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text("新增")
    }

    // 編輯 dialog 確認鈕 text — "儲存"
    internal val editSaveButtonText: @Composable RowScope.() -> Unit = {
        Text("儲存")
    }

    // 編輯 dialog 取消鈕 text — "取消"
    internal val editCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
