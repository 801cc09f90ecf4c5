package com.oblera.mobile.ui.screens.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.WatchItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isAdding(state: MutableState<Boolean>): Boolean = state.value
private fun setAdding(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getNewGroupName(state: MutableState<String>): String = state.value

// Removes the stock from the group if it is already in it, otherwise adds it.
private fun toggleGroup(
    scope: CoroutineScope,
    groupBusy: MutableState<Boolean>,
    item: WatchItem?,
    container: AppContainer,
    symbol: String,
    group: Group,
) {
    if (isBusy(groupBusy)) return
    // Set before launching, so a second tap that arrives before the coroutine runs is ignored. The
    // one flag blocks every group toggle at once.
    setBusy(groupBusy, true)
    scope.launch {
        try {
            // A null item or null group list counts as not a member, so the toggle adds.
            val isIn = item?.groups?.contains(group.id) == true
            if (isIn) {
                container.api.removeGroupItem(group.id, symbol)
                container.toast.show("已從「${group.name}」移出")
            } else {
                container.api.addGroupItem(group.id, symbol)
                container.toast.show("已加入「${group.name}」")
            }
            container.watch.refresh()
            container.watch.refreshGroups()
        } catch (t: Exception) {
            container.toast.show(t.message ?: "操作失敗")
        } finally {
            // Cleared in finally so a failed call cannot leave toggling locked.
            setBusy(groupBusy, false)
        }
    }
}

// Reuses a group with the same name if one exists, otherwise creates it, then adds the stock to it.
private fun createGroupAndJoin(
    scope: CoroutineScope,
    newGroupName: MutableState<String>,
    groupBusy: MutableState<Boolean>,
    container: AppContainer,
    item: WatchItem?,
    symbol: String,
    groupsState: State<List<Group>>,
    addingGroup: MutableState<Boolean>,
) {
    val name = getNewGroupName(newGroupName).trim()
    // Blank names return before the busy flag is touched.
    if (name.isEmpty()) return
    if (isBusy(groupBusy)) return
    setBusy(groupBusy, true)
    scope.launch {
        try {
            // The match is exact and case-sensitive on the trimmed name. If several groups share
            // it, the first wins.
            val existing = groupsFromState(groupsState).firstOrNull { it.name == name }
            val group = existing
                ?: container.api.createGroup(name, nextGroupColor(groupsFromState(groupsState)))
            val already = item?.groups?.contains(group.id) == true
            if (!already) container.api.addGroupItem(group.id, symbol)
            // The name is cleared and the form closed only on success, so a failed attempt keeps
            // the name for retry.
            setNewGroupName(newGroupName, "")
            setAdding(addingGroup, false)
            container.toast.show(
                if (existing != null) "已加入「$name」" else "已建立「$name」並加入",
            )
            container.watch.refresh()
            container.watch.refreshGroups()
        } catch (t: Exception) {
            container.toast.show(t.message ?: "建立群組失敗")
        } finally {
            setBusy(groupBusy, false)
        }
    }
}
