/*
 * Keeps copying a user switched on while it sets the push and in-app notification choices, and
 * reports the result with a toast.
 */
package com.oblera.mobile.ui.screens.copying

import androidx.compose.runtime.MutableState

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.CopyTargetRow

internal suspend fun updateChannel(
    container: AppContainer,
    t: CopyTargetRow,
    push: Boolean,
    inApp: Boolean,
    onChanged: () -> Unit,
    channelDialogOpen: MutableState<Boolean>,
) {
    try {
        container.api.setCopy(t.user.id, on = true, push = push, inApp = inApp)
        container.toast.show("已更新通知管道")
        // The dialog closes only when setCopy succeeds; if it fails, the dialog stays open.
        channelDialogOpen.value = false
        onChanged()
    } catch (e: Exception) {
        container.toast.show(e.message ?: "操作失敗")
    }
}
