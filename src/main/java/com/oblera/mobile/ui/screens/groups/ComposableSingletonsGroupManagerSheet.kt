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
internal object `ComposableSingletons$GroupManagerSheetKt` {
    // Icon(KeyboardArrowUp) — 上移
    internal val `lambda$_809188691`: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowUp, "上移", Modifier.size(16.dp))
    }

    // Icon(KeyboardArrowDown) — 下移
    internal val `lambda$1049622372`: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, "下移", Modifier.size(16.dp))
    }

    // Icon(Delete) — 刪除，使用 error 色
    internal val `lambda$_273520073`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            "刪除",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    // 編輯 dialog 標題 — "編輯群組"
    internal val `lambda$_1205713821`: @Composable () -> Unit = {
        Text("編輯群組")
    }

    // 刪除 dialog 標題 — "刪除群組"
    internal val `lambda$_1877293902`: @Composable () -> Unit = {
        Text("刪除群組")
    }

    // TextField label slot — "名稱"
    internal val `lambda$647911730`: @Composable () -> Unit = {
        Text("名稱")
    }

    // TextButton text — "完成"（粗體）
    internal val `lambda$1252526298`: @Composable RowScope.() -> Unit = {
        Text("完成", fontWeight = FontWeight.Bold)
    }

    // 刪除 dialog 確認鈕 text — "刪除"，使用 error 色
    internal val `lambda$1194658411`: @Composable RowScope.() -> Unit = {
        Text("刪除", color = MaterialTheme.colorScheme.error)
    }

    // 刪除 dialog 取消鈕 text — "取消"
    internal val `lambda$_590744851`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    // 新增欄位 label — "新增群組名稱"
    internal val `lambda$1716877325`: @Composable () -> Unit = {
        Text("新增群組名稱")
    }

    // Button text — "新增"
    internal val `lambda$1893850628`: @Composable RowScope.() -> Unit = {
        Text("新增")
    }

    // 編輯 dialog 確認鈕 text — "儲存"
    internal val `lambda$1364298570`: @Composable RowScope.() -> Unit = {
        Text("儲存")
    }

    // 編輯 dialog 取消鈕 text — "取消"
    internal val `lambda$1774908936`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
