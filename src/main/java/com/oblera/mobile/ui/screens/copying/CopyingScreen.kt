/*
 * Shows the people the user copies, loaded by container.api.copying(), as cards that each fetch
 * that person's public price alerts separately. One integer, version, drives every reload:
 * pull-to-refresh and any card's onChanged bump it, which restarts the list load and, because
 * every card is keyed on the same value, each card's alert load as well. Each card keeps its own
 * alert state, dialog flag and cancel confirmation. Channel edits go from ChannelDialog's chosen
 * pair into updateChannel, and a two-tap confirmation leads into cancelCopy. Alert rows show the
 * stock, a direction chip for the two price conditions, the target or a placeholder, and a status
 * chip.
 */
package com.oblera.mobile.ui.screens.copying

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.api.ApiException
import com.oblera.mobile.data.model.CopyTargetRow
import com.oblera.mobile.data.model.PublicAlert
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.fmt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Tab listing the people I copy, each with their public price alerts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CopyingTab(container: AppContainer, nav: NavHostController) {
    // Starts empty and is replaced whole by each successful load; a failed load leaves it
    // untouched, so a failed refresh keeps the previous list on screen.
    var targets by remember { mutableStateOf<List<CopyTargetRow>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    // Tells "never loaded" apart from "loaded and empty", so the empty hint neither flashes before
    // the first response nor appears after a first load that failed.
    var loadedOnce by remember { mutableStateOf(false) }
    // Its value means nothing beyond having changed; bumping it is the only way to reload, and it
    // is passed into every card as the key of that card's alert load.
    var version by remember { mutableIntStateOf(0) }

    // Runs on first composition and on every version change; a change during a running load
    // cancels it and starts a new one.
    LaunchedEffect(version) {
        // Feeds isRefreshing, so the first load shows the pull-to-refresh spinner too.
        loading = true
        try {
            targets = container.api.copying()
            loadedOnce = true
        } catch (e: CancellationException) {
            // Leaving the tab or a newer load cancels this one; that is no failure to report.
            throw e
        } catch (e: Exception) {
            // A failure with a null message falls back to a fixed text.
            container.toast.show(e.message ?: "載入失敗")
        } finally {
            loading = false
        }
    }

    // Wired to the scaffold's nestedScroll so the pinned bar reacts to the list scrolling beneath
    // it without collapsing.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    // Insets are zeroed so the scaffold adds no system-bar padding of its own; the padding passed
    // to the content then comes from the top bar.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = {
                    Text("跟單對象", fontWeight = FontWeight.Bold, letterSpacing = (-0.7).sp)
                },
                actions = {
                    IconButton(onClick = { nav.navigate(Routes.SEARCH) }) {
                        Icon(Icons.Outlined.Search, contentDescription = "搜尋人、股")
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = { version += 1 },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by user id, so each card's remembered state follows its person when rows
                // reorder or vanish; lazy list keys must be unique, so one person cannot appear
                // twice.
                items(targets, key = { it.user.id }) { t ->
                    CopyTargetCard(
                        container = container,
                        row = t,
                        version = version,
                        onClick = { nav.navigate(Routes.user(t.user.id)) },
                        onAlertClick = { sym -> nav.navigate(Routes.stock(sym)) },
                        onChanged = { version += 1 },
                    )
                }
                // Needs both conditions: the list is empty and at least one load has succeeded.
                if (targets.isEmpty() && loadedOnce) {
                    item(key = "empty") {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Text("還沒有要跟隨的對象", style = MaterialTheme.typography.titleSmall)
                            HintText("到「我的跟單」搜尋人、按跟隨")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one copied person: a tappable header with name and channel chips, a button opening
 * ChannelDialog, a two-step cancel button, and a body that reflects the alert state. It takes
 * version only to key its alert reload; all changes are reported upward through onChanged rather
 * than applied here.
 */
@Composable
internal fun CopyTargetCard(
    container: AppContainer,
    row: CopyTargetRow,
    version: Int,
    onClick: () -> Unit,
    onAlertClick: (String) -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val id = row.user.id
    // Keyed on id so a different person in this slot starts again from Loading instead of showing
    // the previous person's alerts.
    var alerts by remember(id) { mutableStateOf<AlertsState>(AlertsState.Loading) }
    // Keyed on version as well as id, so pull-to-refresh and any channel or cancel change reload
    // every card's alerts. A 403 becomes Forbidden. Every other failure keeps what the card
    // showed, so it never claims that the user has no alerts. The old result stays on screen until
    // the new one arrives, because the state is not reset to Loading here.
    LaunchedEffect(id, version) {
        // Both catch branches read alerts before this assignment, so "keeping" the old result
        // means writing back the value it already held.
        alerts = try {
            AlertsState.Loaded(container.api.userAlerts(id))
        } catch (e: ApiException) {
            // Once Forbidden, the card stays so through later non-403 failures until a load
            // succeeds.
            if (e.status == 403) AlertsState.Forbidden else alerts
        } catch (e: Exception) {
            alerts
        }
    }

    // Kept as the state object, not only delegated, so it can be handed to updateChannel, which
    // clears it from a coroutine after onConfirm has already returned.
    val editingState = remember { mutableStateOf(false) }
    var editing by editingState
    var confirmingCancel by remember { mutableStateOf(false) }
    // The cancel confirmation resets itself after three seconds.
    LaunchedEffect(confirmingCancel) {
        // The effect restarts whenever the flag changes, so tapping the confirm button (which
        // clears it) cancels the pending delay. Tapping cancel at t=0 sets true; untouched, it
        // falls back to false at 3000 ms.
        if (confirmingCancel) {
            delay(3000)
            confirmingCancel = false
        }
    }

    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
            // head: avatar + name + channel-state + actions
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only this inner row opens the profile, so the two buttons to its right never
                // navigate; its weight gives it all width the buttons leave, and the inner
                // weighted column lets long names ellipsize instead of pushing the buttons off.
                Row(
                    modifier = Modifier.weight(1f).clickable(onClick = onClick),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(row.user.name, size = 34.dp, fontSize = 14.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            row.user.name,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.height(3.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                            // Both chips reflect row.push and row.inApp from the last list load,
                            // not the dialog's unsaved switches.
                            ChannelChip("推播", row.push)
                            ChannelChip("站內", row.inApp)
                        }
                    }
                }
                TextButton(onClick = { editing = true }) { Text("通道") }
                if (confirmingCancel) {
                    // The flag is cleared before launching, so the button reverts at once; the
                    // launch runs in the card's scope, which ends if the card leaves composition.
                    TextButton(
                        onClick = {
                            confirmingCancel = false
                            scope.launch { cancelCopy(container, row, onChanged) }
                        },
                    ) { Text("確定取消？") }
                } else {
                    TextButton(onClick = { confirmingCancel = true }) { Text("取消跟隨") }
                }
            }

            Spacer(Modifier.height(8.dp))
            HorizontalDivider()

            // their price-alerts
            when (val a = alerts) {
                // A small spacer stands in until the first result or a 403.
                AlertsState.Loading -> Spacer(Modifier.height(8.dp))
                AlertsState.Forbidden -> HintText("對方的價到通知不公開")
                is AlertsState.Loaded -> {
                    // This hint is reached only through a successful, empty response; failures
                    // never land here.
                    if (a.alerts.isEmpty()) {
                        HintText("對方目前沒有價到通知")
                    } else {
                        Column {
                            // A divider goes before each row but the first, so rows are separated
                            // while the card's divider above stays single.
                            a.alerts.forEachIndexed { i, al ->
                                if (i > 0) HorizontalDivider()
                                CopyAlertRow(al) { onAlertClick(al.symbol) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog leaves composition when editing is false, so each reopening reads row.push and
    // row.inApp again. Saving clears editing only through the state handed to updateChannel, which
    // does so on success, so a failed save leaves the dialog open.
    if (editing) {
        // The initial values are read from row each time the dialog enters composition.
        ChannelDialog(
            name = row.user.name,
            initialPush = row.push,
            initialInApp = row.inApp,
            onDismiss = { editing = false },
            onConfirm = { push, inApp ->
                scope.launch {
                    // onChanged is passed along so a successful save can bump version and reload
                    // the list with the new channels.
                    updateChannel(container, row, push, inApp, onChanged, editingState)
                }
            },
        )
    }
}

/**
 * Shared secondary style for the empty, forbidden and empty-list hints.
 */
@Composable
private fun HintText(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * On shows the label in primary over a tinted fill; off appends a suffix and uses neutral colors,
 * so the state reads in text as well as color. Example: inApp=false renders the label plus the
 * suffix on surfaceContainerHigh.
 */
@Composable
private fun ChannelChip(label: String, on: Boolean) {
    val fg = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    val bg = if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceContainerHigh
    Text(
        text = if (on) label else "$label 關",
        modifier = Modifier
            .background(bg, shape = RoundedCornerShape(5.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = fg,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Same shape and padding as ChannelChip, with the caller choosing both colors.
 */
@Composable
private fun MiniChip(label: String, fg: Color, bg: Color) {
    Text(
        label,
        modifier = Modifier
            .background(bg, shape = RoundedCornerShape(5.dp))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = fg,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun CopyAlertRow(a: PublicAlert, onClick: () -> Unit) {
    // Any condition other than price_gte counts as not-up and takes downColor.
    val isUp = a.condition == "price_gte"
    // Only the two known conditions get a direction chip. Example: "price_lte" gives broken=true,
    // isUp=false, so the chip shows the down label over downColor; any other condition shows no
    // chip.
    val broken = a.condition == "price_gte" || a.condition == "price_lte"
    val upColor = Color(0xFFE0409A)
    val downColor = Color(0xFF0D9488)
    val dirColor = if (isUp) upColor else downColor
    // Every status other than "fired" shows as still watching.
    val fired = a.status == "fired"
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted so the name takes the leftover width and ellipsizes, keeping the chips and
        // target fully visible.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank stock name falls back to the symbol, so the row never shows an empty title.
            Text(
                a.stockName.ifBlank { a.symbol },
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                a.symbol,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.tabular(),
            )
        }
        if (broken) MiniChip(if (isUp) "突破" else "跌破", Color.White, dirColor)
        // A null target shows a placeholder text instead of a formatted number.
        Text(
            a.target?.let { fmt(it) } ?: "未公開",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium.tabular(),
        )
        if (fired) {
            MiniChip("已觸發", MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.surfaceContainerHigh)
        } else {
            MiniChip("監控中", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
        }
    }
}

/** Also asks the channels before copying starts (the user page), with its own [title] and [confirm]. */
@Composable
internal fun ChannelDialog(
    name: String, initialPush: Boolean, initialInApp: Boolean, onDismiss: () -> Unit, onConfirm: (Boolean, Boolean) -> Unit,
    title: String = "調整 $name 的跟單通知", confirm: @Composable RowScope.() -> Unit = { Text("儲存") },
) {
    // Local copies seeded once from the initial values; the switches change only these, and
    // nothing reaches the caller until confirm passes the pair to onConfirm. Changes to
    // initialPush or initialInApp while the dialog is open are not picked up.
    var push by remember { mutableStateOf(initialPush) }
    var inApp by remember { mutableStateOf(initialInApp) }
    // Confirming does not close the dialog; the caller decides when, while dismissing and the
    // cancel button both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(push, inApp) }, content = confirm) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column {
                Text(
                    "選擇他的價到通知觸發時，跟單通知走哪些管道。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))
                // Each triple pairs a label with its current value and setter so both switches
                // share one row layout; values are read at composition, so a toggle redraws the
                // switch.
                listOf(
                    Triple("推播", push, { v: Boolean -> push = v }),
                    Triple("站內通知", inApp, { v: Boolean -> inApp = v }),
                ).forEach { (label, value, set) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Switch(checked = value, onCheckedChange = set)
                    }
                }
            }
        },
    )
}
