/*
 * Shows another user's page, driven by a view model keyed to the user id, whose flows are
 * collected as lifecycle-aware state. A single LazyColumn lays out a header (shown once the
 * profile has loaded), a two-tab row, the selected tab's list or placeholder, and a bottom spacer.
 * Pull-to-refresh calls vm.load, and follow and copy buttons call into the view model. The local
 * tab index picks which list is drawn. The local choosingChannels flag opens a ChannelDialog,
 * which the view model closes through a callback once a copy starts.
 */
package com.oblera.mobile.ui.screens.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.FeedEvent
import com.oblera.mobile.data.model.PublicAlert
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.screens.copying.ChannelDialog
import com.oblera.mobile.ui.screens.feed.eventHeadline
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.fmt
import com.oblera.mobile.util.relativeTime

/** A user's page: profile with counts, follow and copy actions, their activity and price alerts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(container: AppContainer, nav: NavHostController, id: String) {
    // Keyed by id, so opening another user from the same back-stack entry gets its own model.
    val vm: UserProfileViewModel = viewModel(key = "user-$id") { UserProfileViewModel(container, id) }
    // profile stays null until the first load, so the header is left out and the empty-tab
    // placeholders are held back while it is null.
    val profile by vm.profile.collectAsStateWithLifecycle()
    val events by vm.events.collectAsStateWithLifecycle()
    val alerts by vm.alerts.collectAsStateWithLifecycle()
    val alertsDenied by vm.alertsDenied.collectAsStateWithLifecycle()
    val refreshing by vm.refreshing.collectAsStateWithLifecycle()
    // Kept as the State object, not read with by, so the quotes state itself is handed to the
    // alert item content below rather than a snapshot of its value.
    val quotes = container.quotes.quotes.collectAsStateWithLifecycle()

    // 0 is the activity tab and 1 the price-alert tab; remember keeps it across recompositions but
    // not across a configuration change.
    var tab by remember { mutableIntStateOf(0) }
    // True while the copy-channel dialog drawn after the Scaffold is open; only the copy button
    // sets it and only the dialog's callbacks clear it.
    var choosingChannels by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(profile?.user?.name.orEmpty(), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsUserProfileScreen.backIcon)
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { vm.load() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The fixed string keys for header, tabs, placeholders and bottom, and the id keys for
            // list rows, let the column keep its place as items appear and disappear.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // When profile is null the whole header item is skipped, so the tabs become the
                // first row.
                profile?.let { p ->
                    item(key = "head") {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(p.user.name, size = 56.dp, fontSize = 22.sp)
                                Spacer(Modifier.width(14.dp))
                                // weight(1f) gives the name and bio the width left over after the
                                // 56 dp avatar and the 14 dp spacer.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(p.user.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                    // A null or whitespace-only bio drops the line entirely
                                    // instead of drawing an empty Text.
                                    if (!p.user.bio.isNullOrBlank()) {
                                        Text(
                                            p.user.bio,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                            // Three counts side by side, 20 dp apart, each drawn by CountLabel.
                            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                                CountLabel(p.followersCount, "追蹤者")
                                CountLabel(p.followingCount, "正在追蹤")
                                CountLabel(p.watchCount, "關注股票")
                            }
                            // No actions on one's own page.
                            if (!p.isSelf) {
                                Spacer(Modifier.height(12.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Only the button style tracks isFollowing; both branches call
                                    // toggleFollow, so the view model decides whether it follows
                                    // or unfollows.
                                    if (p.isFollowing) {
                                        OutlinedButton(
                                            onClick = { vm.toggleFollow() },
                                            content = ComposableSingletonsUserProfileScreen.followingButtonLabel,
                                        )
                                    } else {
                                        Button(
                                            onClick = { vm.toggleFollow() },
                                            content = ComposableSingletonsUserProfileScreen.followButtonLabel,
                                        )
                                    }
                                    // isCopying is checked first, so the cancel button shows even
                                    // if allowCopy is now false; with isCopying false and
                                    // allowCopy false, no copy button appears at all.
                                    if (p.isCopying) {
                                        OutlinedButton(onClick = { vm.stopCopy() }) { Text("取消跟單") }
                                    } else if (p.allowCopy) {
                                        // Does not start copying; it opens the dialog so the user
                                        // can pick push and in-app channels first.
                                        OutlinedButton(onClick = { choosingChannels = true }) { Text("跟單") }
                                    }
                                }
                            }
                        }
                    }
                }
                item(key = "tabs") {
                    // The row's indicator follows tab, and each Tab's onClick writes the index it
                    // stands for.
                    PrimaryTabRow(selectedTabIndex = tab) {
                        Tab(selected = tab == 0, onClick = { tab = 0 }, text = ComposableSingletonsUserProfileScreen.activityTabLabel)
                        Tab(selected = tab == 1, onClick = { tab = 1 }, text = ComposableSingletonsUserProfileScreen.priceAlertTabLabel)
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // The alerts branch checks alertsDenied before drawing any rows, so a denied flag
                // hides the list even if alerts holds entries.
                if (tab == 0) {
                    items(
                        count = events.size,
                        key = FeedEventKeyAt({ it.id }, events)::invoke,
                        contentType = FeedEventContentTypeAt(DefaultItemContentType::invoke, events)::invoke,
                    ) { i -> FeedEventItemContent(events)(this, i) }
                    // The profile != null check keeps the no-activity message from flashing while
                    // the first load is still running with an empty list.
                    if (events.isEmpty() && profile != null) {
                        item(key = "no-events") { EmptyTabState("對方還沒有動態。") }
                    }
                } else if (alertsDenied) {
                    // A single locked placeholder replaces both the alert rows and the empty
                    // message.
                    item(key = "private", content = ComposableSingletonsUserProfileScreen.privatePriceAlertsState)
                } else {
                    items(
                        count = alerts.size,
                        key = PublicAlertKeyAt({ it.id }, alerts)::invoke,
                        contentType = PublicAlertContentTypeAt(DefaultItemContentType::invoke, alerts)::invoke,
                    ) { i -> PublicAlertItemContent(alerts, nav, quotes)(this, i) }
                    // Same guard as the activity tab: the empty message appears only after the
                    // profile has loaded.
                    if (alerts.isEmpty() && profile != null) {
                        item(key = "no-alerts") { EmptyTabState("對方目前沒有價到通知。") }
                    }
                }
                // Always the last item, whichever tab or branch was drawn above it.
                item(key = "bottom", content = ComposableSingletonsUserProfileScreen.bottomSpacer)
            }
        }
    }

    // Drawn outside the Scaffold, so it shows over the whole screen whenever the flag is true.
    if (choosingChannels) {
        // An empty name if the profile is gone, so the title still builds.
        val name = profile?.user?.name.orEmpty()
        // Both channels start checked; dismissing closes at once, while confirming waits for the
        // view model to call back.
        ChannelDialog(
            name, initialPush = true, initialInApp = true,
            onDismiss = { choosingChannels = false },
            // The dialog closes only once the server has accepted the copy.
            onConfirm = { push, inApp -> vm.startCopy(push, inApp) { choosingChannels = false } },
            title = "跟單 $name",
            confirm = ComposableSingletonsUserProfileScreen.openCopyTradeLabel,
        )
    }
}

@Composable
private fun CountLabel(n: Int, label: String) {
    // One node for screen readers: the number with its label.
    Row(modifier = Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
        // Tabular figures keep the digits the same width, so counts line up and do not shift as
        // they change.
        Text("$n", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall.tabular())
        Spacer(Modifier.width(4.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** The placeholder of an empty or hidden tab; [locked] adds a lock for what the owner keeps private. */
@Composable
internal fun EmptyTabState(message: String, title: String? = null, locked: Boolean = false) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The lock is decorative with no content description; the title and message carry the
        // meaning for screen readers.
        if (locked) Icon(Icons.Outlined.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Without a title only the message is shown, as in the empty-tab calls above.
        if (title != null) Text(title, style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center)
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/** One event of this user's activity. */
@Composable
internal fun UserFeedEventRow(event: FeedEvent) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
            // The headline text comes from eventHeadline, shared with the feed screen.
            Text(eventHeadline(event), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // A null or blank event text skips both the spacer and the line, so the card goes from
            // headline straight to time.
            if (!event.text.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(event.text, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(4.dp))
            // createdAt is shown relative to now through relativeTime, not as an absolute date.
            Text(
                relativeTime(event.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** One public price alert; [currentPrice] is the live price when one has arrived. */
@Composable
internal fun PublicAlertCard(alert: PublicAlert, currentPrice: Double?, onClick: () -> Unit) {
    // Only price_gte counts as upward; price_lte and any other condition take the second colour.
    val isUp = alert.condition == "price_gte"
    val dirColor = if (isUp) Color(0xFFE0409A) else Color(0xFF0D9488)
    ElevatedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank stock name falls back to the symbol; one line with an ellipsis keeps
                // long names from pushing the trailing columns off the card.
                Text(
                    alert.stockName.ifBlank { alert.symbol },
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With no live price yet this is just the symbol, for example "ABC"; once a price
                // arrives, two spaces, a label and fmt of the price are appended.
                Text(
                    alert.symbol + (currentPrice?.let { "  現價 ${fmt(it)}" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.tabular(),
                )
            }
            // The direction badge is drawn only for the two price conditions; any other condition
            // shows no badge, even though a colour was still picked for it.
            if (alert.condition == "price_gte" || alert.condition == "price_lte") {
                Text(
                    if (isUp) "突破" else "跌破",
                    modifier = Modifier.background(dirColor, RoundedCornerShape(5.dp)).padding(horizontal = 7.dp, vertical = 2.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A null target means the owner hides it.
            Text(
                alert.target?.let { fmt(it) } ?: "未公開",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium.tabular(),
            )
            // Only the exact status "fired" shows the triggered label; every other status, unknown
            // ones included, shows the monitoring label.
            Text(
                if (alert.status == "fired") "已觸發" else "監控中",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
