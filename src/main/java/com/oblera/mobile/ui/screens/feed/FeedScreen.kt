/*
 * Shows the social feed tab together with its comment and post sheets. The screen reads items,
 * followed users and loading flags from container.feed. It loads once on entry, reloads on
 * pull-to-refresh, and asks for the next page from a trailing list item. FeedCard only draws an
 * event and passes taps to callbacks. CommentsSheet and PostSheet open as overlays, driven by
 * commentsEvent and posting, and call the API directly. After a comment is added, CommentsSheet
 * tells container.feed so the card count stays current.
 */
package com.oblera.mobile.ui.screens.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.FeedComment
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.data.model.FeedType
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.CodeTag
import com.oblera.mobile.ui.components.EmptyState
import com.oblera.mobile.util.fmt
import com.oblera.mobile.util.relativeTime

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 朋友圈: my events and those of the people I follow, newest first, paged as the list scrolls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedTab(container: AppContainer, nav: NavHostController) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started state.
    val scope = rememberCoroutineScope()
    val items by container.feed.items.collectAsStateWithLifecycle()
    val following by container.feed.following.collectAsStateWithLifecycle()
    val loading by container.feed.loading.collectAsStateWithLifecycle()
    val loadedOnce by container.feed.loadedOnce.collectAsStateWithLifecycle()
    // One state object for the screen's life: FeedItemContent's cached handlers write to it.
    val commentsEvent = remember { mutableStateOf<FeedEvent?>(null) }
    var posting by remember { mutableStateOf(false) }

    // The Unit key runs the first load once each time the tab enters composition.
    LaunchedEffect(Unit) { refreshFeed(container) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("朋友圈", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = { posting = true }) { Icon(Icons.Outlined.Edit, contentDescription = "發文") }
                },
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = { scope.launch { refreshFeed(container) } },
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            // The followed-users row, the events, the empty placeholder and the paging trigger all
            // share one lazy list, so they scroll together.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The row of followed users appears only when there is at least one.
                if (following.isNotEmpty()) {
                    item(key = "following") {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Each followed user is keyed by id, so entries keep their identity
                            // when the list changes.
                            items(following.size, key = { following[it].id }) { i -> FeedTabItem(following, nav)(this, i) }
                        }
                    }
                }
                // Events are keyed by their id, so rows keep their state when pages are added or
                // the list refreshes.
                items(
                    items.size,
                    key = ItemKeyFunction({ it.id }, items),
                    contentType = ItemContentTypeFunction(DefaultContentType, items),
                ) { i -> FeedItemContent(items, nav, scope, container, commentsEvent).invoke(this, i) }
                // The loadedOnce check keeps the placeholder hidden during the first fetch, when
                // the list is empty only because nothing has arrived yet.
                if (items.isEmpty() && loadedOnce) {
                    item(key = "empty") {
                        EmptyState("朋友圈還沒有動態", "追蹤朋友，他們的關注與價到通知會出現在這裡。", cta = "發文", onCta = { posting = true })
                    }
                }
                // Reaching the end of the list asks for the next page; the store stops at the last one.
                if (items.isNotEmpty()) {
                    // A lazy list composes this item only when it scrolls into view. Keying the
                    // effect on items.size restarts it after each appended page, so reaching the
                    // new end asks again.
                    item(key = "more") {
                        LaunchedEffect(items.size) {
                            // Waits out a load still running: the store drops a request made meanwhile.
                            container.feed.loading.first { !it }
                            container.feed.loadMore()
                        }
                    }
                }
            }
        }
    }

    // The sheet shows while an event is set, and dismissing it clears the event.
    commentsEvent.value?.let { event ->
        CommentsSheet(container, event, onDismiss = { commentsEvent.value = null })
    }
    // The post sheet is shown as long as posting is true; the top-bar edit button and the
    // placeholder's action both set it.
    if (posting) {
        PostSheet(container, onDismiss = { posting = false })
    }
}

/** What an event says happened, e.g. "關注了 台積電". */
internal fun eventHeadline(e: FeedEvent): String {
    // A blank stock name falls back to the symbol, then to an empty string.
    val name = e.stock?.name?.ifBlank { null } ?: e.symbol.orEmpty()
    // Any type not listed here, posts included, reads as a post.
    return when (e.type) {
        FeedType.SET_ALERT -> "設定了 $name 的價到通知"
        FeedType.REMOVE_ALERT -> "移除了 $name 的價到通知"
        FeedType.ADD_WATCH -> "關注了 $name"
        FeedType.ALERT_FIRED -> "$name 的價到通知觸發了"
        else -> "發了一則貼文"
    }
}

/**
 * Only the two price conditions get words. Other conditions show their raw value, and a null
 * target shows "未公開". For example, "price_gte" with 100 gives "突破 " + fmt(100).
 */
private fun conditionLabel(condition: String, target: Double?): String {
    val dir = if (condition == "price_gte") "突破" else if (condition == "price_lte") "跌破" else condition
    return "$dir ${target?.let { fmt(it) } ?: "未公開"}"
}

@Composable
internal fun FeedCard(
    event: FeedEvent,
    onActor: () -> Unit,
    onStock: () -> Unit,
    onLike: () -> Unit,
    onComments: () -> Unit,
) {
    // The card holds no state; every tap goes to the caller's callbacks.
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
            // The avatar and name area opens the actor through onActor.
            Row(modifier = Modifier.clickable(onClick = onActor), verticalAlignment = Alignment.CenterVertically) {
                Avatar(event.actor.name, size = 34.dp, fontSize = 14.sp)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(event.actor.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        relativeTime(event.createdAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Posts skip the generated headline and show their own text below.
            if (event.type != FeedType.POST) {
                Text(eventHeadline(event), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
            // Each of these lines shows only when its field is non-null, so one card layout serves
            // every event type.
            event.alertSummary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            event.firedPrice?.let { Text("觸發價 ${fmt(it)}", style = MaterialTheme.typography.bodyMedium) }
            event.text?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            event.postAlert?.let {
                Text(
                    "價到通知：${conditionLabel(it.condition, it.target)}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The stock row, and its tap target, exist only when the event names a symbol. Name
            // and price are added when present.
            event.symbol?.let { sym ->
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.clickable(onClick = onStock).padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CodeTag(sym)
                    event.stock?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
                    event.quote?.let { Text(fmt(it.price), style = MaterialTheme.typography.bodySmall) }
                }
            }
            // This shows a preview of the event's top comments; the full list is in CommentsSheet.
            event.topComments.forEach { c ->
                Text(
                    "${c.actor.name}：${c.text}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row {
                // The label changes with liked, but the count shown is always event.likeCount.
                TextButton(onClick = onLike) { Text(if (event.liked) "已讚 ${event.likeCount}" else "讚 ${event.likeCount}") }
                TextButton(onClick = onComments) { Text("留言 ${event.commentCount}") }
            }
        }
    }
}

/** The comments of one event, with a field to add one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CommentsSheet(container: AppContainer, event: FeedEvent, onDismiss: () -> Unit) {
    // Shows one event's comments and lets the user add one.
    val scope = rememberCoroutineScope()
    // Keying on event.id resets the list and the draft when another event is opened.
    var comments by remember(event.id) { mutableStateOf<List<FeedComment>>(emptyList()) }
    var text by remember(event.id) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // A load failure shows a toast and leaves the list empty.
    LaunchedEffect(event.id) {
        try {
            comments = container.api.comments(event.id)
        } catch (e: Exception) {
            container.toast.show(e.message ?: "載入失敗")
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("留言", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // This message also shows while comments are loading or after a load failed.
            if (comments.isEmpty()) {
                Text("還沒有留言", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(comments, key = { it.id }) { c ->
                    Row(verticalAlignment = Alignment.Top) {
                        Avatar(c.actor.name, size = 28.dp, fontSize = 12.sp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(c.actor.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                            Text(c.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("寫留言…") },
                    singleLine = true,
                )
                // Sending needs non-blank text and no send in flight; sending is cleared in
                // finally either way.
                TextButton(
                    enabled = text.isNotBlank() && !sending,
                    onClick = {
                        sending = true
                        scope.launch {
                            try {
                                val c = container.api.addComment(event.id, text.trim())
                                // The new comment is appended locally from the server's reply
                                // instead of reloading. The draft is cleared only on success, so a
                                // failed comment keeps its text.
                                comments = comments + c
                                text = ""
                                // The feed's count is updated so the card behind the sheet stays
                                // in step.
                                container.feed.bumpCommentCount(event.id)
                            } catch (e: Exception) {
                                container.toast.show(e.message ?: "留言失敗")
                            } finally {
                                sending = false
                            }
                        }
                    },
                ) { Text("送出") }
            }
        }
    }
}

/** Writing a post, optionally about a stock and with one of my alerts on it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PostSheet(container: AppContainer, onDismiss: () -> Unit) {
    // Writes a post, optionally tied to a stock and one of the user's alerts.
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    var sym by remember { mutableStateOf("") }
    var alertId by remember { mutableStateOf<String?>(null) }
    // This is kept as a state object, not a delegate, so submitPost can be handed the holder
    // itself.
    val sending = remember { mutableStateOf(false) }
    // The user's alerts load once. A failure gives an empty list, which simply hides the alert
    // choices.
    val myAlerts by produceState(emptyList<Alert>()) {
        value = runCatching { container.api.myAlerts() }.getOrDefault(emptyList())
    }
    // With a stock typed, only its alerts are offered; picking an alert also picks its stock.
    val choices = myAlerts.filter { sym.isBlank() || it.symbol == sym.trim() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("發文", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("想說些什麼？") },
                minLines = 3,
            )
            // Editing the symbol drops any chosen alert, since it may no longer match.
            OutlinedTextField(
                value = sym,
                onValueChange = { sym = it; alertId = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("股票代號（選填）") },
                singleLine = true,
            )
            if (choices.isNotEmpty()) {
                Text("附上價到通知（選填）", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(choices, key = { it.id }) { a ->
                        FilterChip(
                            selected = alertId == a.id,
                            onClick = {
                                if (alertId == a.id) {
                                    // Tapping the chosen chip again unselects it and leaves the
                                    // symbol unchanged.
                                    alertId = null
                                } else {
                                    // Choosing an alert fills in its symbol, so the filter above
                                    // keeps that chip visible.
                                    alertId = a.id
                                    sym = a.symbol
                                }
                            },
                            label = { Text("${a.stockName ?: a.symbol} ${conditionLabel(a.condition, a.target)}") },
                        )
                    }
                }
            }
            // The content is trimmed, and a blank symbol is sent as null.
            Button(
                enabled = content.isNotBlank() && !sending.value,
                onClick = {
                    sending.value = true
                    scope.launch { submitPost(container, content.trim(), sym.trim().ifBlank { null }, alertId, onDismiss, sending) }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (sending.value) "發布中…" else "發布") }
        }
    }
}
