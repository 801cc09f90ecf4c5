/*
 * Deletes a group via the API and reloads groups, toasting any exception's message.
 */
package com.oblera.mobile.ui.screens.groups

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Group

/**
 * 刪除群組並刷新列表；失敗則 toast 錯誤。
 */
suspend fun deleteGroupAndRefresh(container: AppContainer, group: Group) {
    try {
        container.api.deleteGroup(group.id)
        // Skipped when the delete throws, so the list isn't reloaded.
        container.watch.refreshGroups()
    } catch (ex: Exception) {
        container.toast.show(ex.message ?: "刪除失敗")
    }
}
