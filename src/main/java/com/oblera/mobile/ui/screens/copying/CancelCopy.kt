/*
 * Stops copying the row's user through the API, with push and in-app alerts off, and reports the
 * result with a toast.
 */
package com.oblera.mobile.ui.screens.copying

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.CopyTargetRow

internal suspend fun cancelCopy(
    container: AppContainer,
    t: CopyTargetRow,
    onChanged: () -> Unit,
) {
    try {
        container.api.setCopy(t.user.id, on = false, push = false, inApp = false)
        container.toast.show("已取消跟單 ${t.user.name}")
        // Runs only after setCopy succeeds, so callers refresh only when the change went through.
        onChanged()
    } catch (e: Exception) {
        container.toast.show(e.message ?: "操作失敗")
    }
}
