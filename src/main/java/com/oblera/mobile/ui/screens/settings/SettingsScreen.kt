package com.oblera.mobile.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.User
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.SectionLabel
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.theme.LocalRiseColors

import kotlinx.coroutines.launch

/** Who may see the watchlist or the alerts (PrivacySettings' visibility values). */
private val VISIBILITIES = listOf(
    "public" to "公開",
    "followers" to "追蹤者",
    "close_friends" to "指定名單",
    "private" to "僅自己",
)

private val THEMES = listOf("system" to "跟隨系統", "light" to "淺色", "dark" to "深色")

private val RISE_CONVS = listOf("tw" to "紅漲綠跌", "us" to "綠漲紅跌")

/** 我的 tab: profile, notification channels, privacy, the designated list, appearance, server address, logout. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsTab(container: AppContainer, nav: NavHostController) {
    val me by container.auth.user.collectAsStateWithLifecycle()
    val channels by container.prefs.channels.collectAsStateWithLifecycle()
    val privacy by container.prefs.privacy.collectAsStateWithLifecycle()
    val settings by container.settings.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    val editProfileOpen = remember { mutableStateOf(false) }
    var closeFriendsOpen by remember { mutableStateOf(false) }
    var serverOpen by remember { mutableStateOf(false) }
    var logoutOpen by remember { mutableStateOf(false) }
    // Which do-not-disturb time is being edited: "start", "end" or null.
    var dndEditing by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { container.prefs.refresh() }

    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = { TopAppBar(title = settingsTitle) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // profile
            item(key = "profile") {
                val user = me
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(user?.name ?: "", size = 52.dp)
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(user?.name ?: "", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            user?.email?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                        }
                    }
                    if (!user?.bio.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(user?.bio ?: "", style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = { user?.let { nav.navigate(Routes.user(it.id)) } },
                            modifier = Modifier.weight(1f),
                            content = viewProfileButtonText,
                        )
                        OutlinedButton(
                            onClick = { editProfileOpen.value = true },
                            modifier = Modifier.weight(1f),
                            content = editProfileButtonText,
                        )
                    }
                }
            }

            // notification channels
            item(key = "channels") {
                SectionLabel("通知管道")
                val c = channels
                if (c != null) {
                    SettingSwitch("推播通知", c.pushEnabled, icon = { IconBadge(Color(0xFFE8710A), pushNotificationIcon) }) {
                        scope.launch { updatePushEnabled(container, it) }
                    }
                    SettingSwitch("站內通知", c.inAppEnabled) { scope.launch { updateInAppEnabled(container, it) } }
                    SettingSwitch("勿擾時段", c.dndEnabled, icon = { IconBadge(Color(0xFF8B5CF6), doNotDisturbIcon) }) {
                        scope.launch { runCatching { container.prefs.updateChannels(dndEnabled = it) } }
                    }
                    if (c.dndEnabled) {
                        SettingValue("開始", c.dndStart ?: "未設定") { dndEditing = "start" }
                        SettingValue("結束", c.dndEnd ?: "未設定") { dndEditing = "end" }
                    }
                    SectionLabel("通知類型（推播 / 站內）")
                    SettingPair("我的價到通知", c.myAlertPush, c.myAlertInApp,
                        { scope.launch { updateMyAlertPush(container, it) } },
                        { scope.launch { updateMyAlertInApp(container, it) } })
                    SettingPair("跟單價到通知", c.copyAlertPush, c.copyAlertInApp,
                        { scope.launch { updateCopyAlertPush(container, it) } },
                        { scope.launch { updateCopyAlertInApp(container, it) } })
                    SettingPair("新的跟單者", c.copyNewPush, c.copyNewInApp,
                        { scope.launch { updateCopyNewPush(container, it) } },
                        { scope.launch { updateCopyNewInApp(container, it) } })
                    SettingPair("社群互動", c.socialPush, c.socialInApp,
                        { scope.launch { updateSocialPush(container, it) } },
                        { scope.launch { runCatching { container.prefs.updateChannels(socialInApp = it) } } })
                }
            }

            // privacy
            item(key = "privacy") {
                SectionLabel("隱私")
                val p = privacy
                if (p != null) {
                    SettingChoice("自選股可見範圍", VISIBILITIES, p.watchlistVisibility) { scope.launch { updateWatchlistVisibility(container, it) } }
                    SettingChoice("價到通知可見範圍", VISIBILITIES, p.alertVisibility) { scope.launch { updateAlertVisibility(container, it) } }
                    SettingSwitch("顯示目標價", p.showTargetValue) { scope.launch { updateShowTargetValue(container, it) } }
                    SettingSwitch("允許跟單", p.allowCopy) { scope.launch { updateAllowCopy(container, it) } }
                    SettingSwitch("可被搜尋", p.searchable) { scope.launch { updateSearchable(container, it) } }
                    SettingSwitch("分享動態", p.shareActivity) { scope.launch { updateShareActivity(container, it) } }
                }
                ListItem(
                    headlineContent = { Text("指定名單") },
                    trailingContent = { TextButton(onClick = { closeFriendsOpen = true }, content = manageCloseFriendsButtonText) },
                )
            }

            // appearance
            item(key = "appearance") {
                SectionLabel("外觀")
                SettingChoice("主題", THEMES, settings.themeMode) { scope.launch { saveThemeMode(container, it) } }
                SettingChoice("漲跌顏色", RISE_CONVS, settings.riseConv) { scope.launch { saveRiseConv(container, it) } }
                val rise = LocalRiseColors.current
                Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("▲ 漲", color = rise.up, style = MaterialTheme.typography.bodyMedium)
                    Text("▼ 跌", color = rise.down, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // server
            item(key = "server") {
                SectionLabel("開發")
                SettingValue("伺服器位址", settings.apiBaseUrl) { serverOpen = true }
            }

            item(key = "logout") {
                ElevatedCard(
                    onClick = { logoutOpen = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                    content = logoutCardContent,
                )
            }
            item(key = "version", content = versionInfoItem)
        }
    }

    if (logoutOpen) {
        AlertDialog(
            onDismissRequest = { logoutOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        logoutOpen = false
                        container.auth.logout()
                        container.quotes.stop()
                    },
                    content = logoutConfirmButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { logoutOpen = false }, content = logoutCancelButtonText) },
            title = logoutDialogTitle,
            text = logoutDialogText,
        )
    }

    if (editProfileOpen.value) {
        var name by remember { mutableStateOf(me?.name ?: "") }
        var bio by remember { mutableStateOf(me?.bio ?: "") }
        AlertDialog(
            onDismissRequest = { editProfileOpen.value = false },
            confirmButton = {
                TextButton(onClick = { scope.launch { saveProfile(container, name, bio, editProfileOpen) } }, content = profileSaveButtonText)
            },
            dismissButton = { TextButton(onClick = { editProfileOpen.value = false }, content = profileCancelButtonText) },
            title = editProfileDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = profileNameLabel, singleLine = true)
                    OutlinedTextField(value = bio, onValueChange = { bio = it }, label = profileBioLabel, placeholder = profileBioPlaceholder, minLines = 3)
                }
            },
        )
    }

    if (closeFriendsOpen) CloseFriendsDialog(container) { closeFriendsOpen = false }

    if (serverOpen) {
        var url by remember { mutableStateOf(settings.apiBaseUrl) }
        AlertDialog(
            onDismissRequest = { serverOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        serverOpen = false
                        scope.launch { saveApiBaseUrl(container, url) }
                    },
                    content = serverSaveButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { serverOpen = false }, content = serverCancelButtonText) },
            title = serverDialogTitle,
            text = { OutlinedTextField(value = url, onValueChange = { url = it }, placeholder = serverUrlPlaceholder, singleLine = true) },
        )
    }

    dndEditing?.let { which ->
        val c = channels
        var time by remember(which) { mutableStateOf((if (which == "start") c?.dndStart else c?.dndEnd) ?: "") }
        AlertDialog(
            onDismissRequest = { dndEditing = null },
            confirmButton = {
                TextButton(onClick = {
                    dndEditing = null
                    scope.launch {
                        runCatching {
                            if (which == "start") container.prefs.updateChannels(dndStart = time)
                            else container.prefs.updateChannels(dndEnd = time)
                        }
                    }
                }) { Text("儲存") }
            },
            dismissButton = { TextButton(onClick = { dndEditing = null }) { Text("取消") } },
            title = { Text(if (which == "start") "勿擾開始" else "勿擾結束") },
            text = { OutlinedTextField(value = time, onValueChange = { time = it }, placeholder = { Text("HH:mm") }, singleLine = true) },
        )
    }
}

/** The designated list: its members (移除) and the people I follow who are not in it (加入). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CloseFriendsDialog(container: AppContainer, onClose: () -> Unit) {
    var members by remember { mutableStateOf<List<User>>(emptyList()) }
    var following by remember { mutableStateOf<List<User>>(emptyList()) }
    var version by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(version) {
        try {
            members = container.api.closeFriends()
            following = container.api.following()
        } catch (e: Exception) {
            container.toast.show(e.message ?: "載入失敗")
        }
    }

    fun change(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                container.toast.show(e.message ?: "操作失敗")
            }
            version += 1
        }
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                TopAppBar(
                    title = closeFriendsTitle,
                    navigationIcon = { IconButton(onClick = onClose, content = closeFriendsCloseIcon) },
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    item(key = "hint", content = { closeFriendsHintText() })
                    items(members, key = { "m" + it.id }) { u ->
                        ListItem(
                            headlineContent = { Text(u.name) },
                            leadingContent = { Avatar(u.name, size = 36.dp) },
                            trailingContent = { TextButton(onClick = { change { container.api.removeCloseFriend(u.id) } }, content = removeCloseFriendButtonText) },
                        )
                    }
                    val memberIds = members.map { it.id }.toSet()
                    val candidates = following.filter { it.id !in memberIds }
                    if (candidates.isNotEmpty()) item(key = "following") { HorizontalDivider(); SectionLabel("追蹤中") }
                    items(candidates, key = { "f" + it.id }) { u ->
                        ListItem(
                            headlineContent = { Text(u.name) },
                            leadingContent = { Avatar(u.name, size = 36.dp) },
                            trailingContent = { TextButton(onClick = { change { container.api.addCloseFriend(u.id) } }, content = addCloseFriendButtonText) },
                        )
                    }
                }
            }
        }
    }
}

/** A small coloured square holding a white icon. */
@Composable
private fun IconBadge(color: Color, icon: @Composable () -> Unit) {
    Box(
        Modifier.size(28.dp).background(color, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center,
    ) { icon() }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, icon: (@Composable () -> Unit)? = null, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = icon,
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
    )
}

@Composable
private fun SettingValue(label: String, value: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = { Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** A category's push and in-app switches side by side. */
@Composable
private fun SettingPair(
    label: String,
    push: Boolean,
    inApp: Boolean,
    onPush: (Boolean) -> Unit,
    onInApp: (Boolean) -> Unit,
) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Switch(checked = push, onCheckedChange = onPush, modifier = Modifier.semantics { contentDescription = "$label 推播" })
                Switch(checked = inApp, onCheckedChange = onInApp, modifier = Modifier.semantics { contentDescription = "$label 站內" })
            }
        },
    )
}

/** One of several values, as chips under the label. */
@Composable
private fun SettingChoice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(label, style = MaterialTheme.typography.bodyLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (value, text) ->
                FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(text) })
            }
        }
    }
}
