/*
 * Updates a group, reloads groups and toasts success; an exception skips later steps and toasts
 * its message.
 */
package com.oblera.mobile.ui.screens.groups

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Group

suspend fun updateGroupAndRefresh(
    container: AppContainer,
    group: Group,
    name: String?,
    color: String?,
) {
    try {
        // A null name or color falls back to the group's current value.
        container.api.updateGroup(group.id, name ?: group.name, color ?: group.color)
        container.watch.refreshGroups()
        container.toast.show("已更新群組")
    } catch (ex: Exception) {
        container.toast.show(ex.message ?: "更新失敗")
    }
}
