/*
 * Shows a modal bottom sheet for managing watch groups: creating a group from a text field, moving
 * groups up or down, tapping a row to edit its name and color, and deleting a group after a
 * confirmation dialog. Each change runs as a suspend call on container.api inside the
 * composition's coroutine scope. After it succeeds, container.watch.refreshGroups() runs, so the
 * list shows the new state only once both calls finish. A failure shows a toast with the exception
 * message, or a fixed fallback text when the message is null. Local state holds the draft name and
 * two nullable slots; each slot opens its dialog while it is non-null.
 */
package com.oblera.mobile.ui.screens.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.ui.screens.watch.parseHexColor
import com.oblera.mobile.ui.theme.tabular
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Group manager: add groups, reorder, rename/recolor, delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupManagerSheet(container: AppContainer, onDismiss: () -> Unit) {
    // Coroutines launched here belong to the composition, so dismissing the sheet while a request
    // is running cancels it, and the refresh and toast after it never run.
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open fully, so the text field and the
    // list are both in view.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The collected list order is the display order, and move() uses it to build the id list it
    // sends on reorder.
    val groups by container.watch.groups.collectAsStateWithLifecycle()

    var newName by remember { mutableStateOf("") }
    // A non-null value here shows the delete confirmation dialog for that group; null hides it.
    var pendingDelete by remember { mutableStateOf<Group?>(null) }
    // A non-null value here shows EditGroupDialog for that group; tapping a row sets it.
    var editing by remember { mutableStateOf<Group?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().imePadding().navigationBarsPadding()
                .padding(horizontal = 18.dp).padding(bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("管理群組", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                TextButton(onClick = onDismiss, content = ComposableSingletonsGroupManagerSheet.doneButtonText)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newName, onValueChange = { newName = it }, modifier = Modifier.weight(1f),
                    label = ComposableSingletonsGroupManagerSheet.newGroupNameLabel, singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                // Pressing the button trims the name and gives up if nothing is left. Otherwise it
                // picks a palette color by cycling on the current group count: with 7 groups, 7 %
                // 6 = 1, so the second palette entry is used.
                Button(
                    onClick = {
                        val name = newName.trim(); if (name.isEmpty()) return@Button
                        val color = GROUP_COLORS[groups.size % GROUP_COLORS.size]
                        scope.launch {
                            // The field is cleared only after createGroup returns, so a failed
                            // create leaves the typed name in place for another try.
                            try {
                                container.api.createGroup(name, color)
                                newName = ""
                                container.watch.refreshGroups(); container.toast.show("已新增群組「$name」")
                            } catch (e: Exception) { container.toast.show(e.message ?: "新增失敗") }
                        }
                    },
                    enabled = newName.isNotBlank(),
                    content = ComposableSingletonsGroupManagerSheet.addButtonText,
                )
            }

            Spacer(Modifier.height(18.dp))
            // Ordered list with up/down reorder + edit + delete
            Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Column {
                    // The placeholder is shown only for an empty list; forEachIndexed then draws
                    // no rows.
                    if (groups.isEmpty()) {
                        Text("還沒有群組", Modifier.padding(15.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // A divider is drawn before every row except the first, so n groups get n-1
                    // dividers.
                    groups.forEachIndexed { idx, g ->
                        if (idx > 0) HorizontalDivider(Modifier.padding(horizontal = 15.dp))
                        Row(
                            Modifier.fillMaxWidth().clickable { editing = g }.padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                // The up button is disabled on the first row and the down button
                                // on the last. move() also checks the bounds, so an out-of-range
                                // target does nothing.
                                IconButton(onClick = { move(scope, groups, container, idx, -1) }, enabled = idx > 0, modifier = Modifier.size(28.dp),
                                    content = ComposableSingletonsGroupManagerSheet.moveUpIcon)
                                IconButton(onClick = { move(scope, groups, container, idx, 1) }, enabled = idx < groups.size - 1, modifier = Modifier.size(28.dp),
                                    content = ComposableSingletonsGroupManagerSheet.moveDownIcon)
                            }
                            Spacer(Modifier.width(6.dp))
                            // The swatch color comes from the group's stored hex string through
                            // parseHexColor.
                            Box(Modifier.size(11.dp).background(parseHexColor(g.color), RoundedCornerShape(3.dp)))
                            Spacer(Modifier.width(12.dp))
                            Text(g.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                            // The item count is drawn with tabular figures, so digits keep the
                            // same width from row to row.
                            Text("${g.itemCount} 檔", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium.tabular())
                            IconButton(onClick = { pendingDelete = g }, content = ComposableSingletonsGroupManagerSheet.deleteGroupIcon)
                        }
                    }
                }
            }
        }
    }

    // delete confirm
    pendingDelete?.let { g ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = ComposableSingletonsGroupManagerSheet.deleteGroupDialogTitle,
            text = { Text("確定要刪除「${g.name}」嗎？群組內的股票仍會留在關注清單。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // The dialog is closed before this coroutine starts. g is the captured
                        // group, so its id and name are still available for the call and the
                        // toast.
                        try {
                            container.api.deleteGroup(g.id)
                            container.watch.refreshGroups(); container.toast.show("已刪除「${g.name}」")
                        } catch (e: Exception) { container.toast.show(e.message ?: "刪除失敗") }
                    }
                }, content = ComposableSingletonsGroupManagerSheet.deleteConfirmButtonText)
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }, content = ComposableSingletonsGroupManagerSheet.deleteCancelButtonText) }
        )
    }

    // edit rename/color
    editing?.let { g ->
        EditGroupDialog(g, onDismiss = { editing = null }, onSave = { name, color ->
            editing = null
            scope.launch {
                // The editor is closed before the update is sent. The name arrives already trimmed
                // from EditGroupDialog.
                try {
                    container.api.updateGroup(g.id, name, color)
                    container.watch.refreshGroups(); container.toast.show("已更新群組")
                } catch (e: Exception) { container.toast.show(e.message ?: "更新失敗") }
            }
        })
    }
}

/**
 * Swaps the group at idx with its neighbour at idx+delta in a copy of the list, then sends the
 * full ordered id list. Example: ids [a, b, c] with idx 2 and delta -1 gives to = 1, so [a, c, b]
 * is sent. The list comes from the caller's last composition, not from the server. A successful
 * reorder refreshes the list silently, and only a failure shows a toast.
 */
private fun move(scope: CoroutineScope, groups: List<Group>, container: AppContainer, idx: Int, delta: Int) {
    val to = idx + delta
    if (to < 0 || to >= groups.size) return
    val next = groups.toMutableList()
    val tmp = next[idx]; next[idx] = next[to]; next[to] = tmp
    scope.launch {
        try { container.api.reorderGroups(next.map { it.id }); container.watch.refreshGroups() }
        catch (e: Exception) { container.toast.show(e.message ?: "排序失敗") }
    }
}

/**
 * These hex colors are the cycled defaults for new groups and also the only choices offered in the
 * edit dialog.
 */
private val GROUP_COLORS = listOf("#2f6ea8", "#c8383c", "#12805e", "#a8712f", "#8b5cf6", "#0891b2")

@Composable
private fun EditGroupDialog(group: Group, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    // The name and color are read from the group once, when the dialog enters composition. Edits
    // stay local until Save passes them to onSave.
    var name by remember { mutableStateOf(group.name) }
    var color by remember { mutableStateOf(group.color) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsGroupManagerSheet.editGroupDialogTitle,
        text = {
            Column {
                // Save is disabled while the name is blank, and the name is trimmed only when it
                // is passed to onSave.
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = ComposableSingletonsGroupManagerSheet.groupNameLabel, singleLine = true)
                Spacer(Modifier.height(14.dp))
                Text("顏色", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    GROUP_COLORS.forEach { c ->
                        val selected = c.equals(color, ignoreCase = true)
                        Box(
                            Modifier.size(32.dp).background(parseHexColor(c), CircleShape)
                                .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                                .clickable { color = c }
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(name.trim(), color) }, enabled = name.isNotBlank(), content = ComposableSingletonsGroupManagerSheet.editSaveButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsGroupManagerSheet.editCancelButtonText) }
    )
}
