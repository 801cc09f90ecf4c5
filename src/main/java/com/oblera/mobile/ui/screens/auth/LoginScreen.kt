/*
 * Renders the sign-in screen: a scrollable intro with an app mark, tagline and three feature rows,
 * above a pinned footer with a Google sign-in button and a button that opens a bottom sheet of
 * fixed accounts. Both sign-in paths run through local functions that share one loading flag, so a
 * second tap is ignored while a request runs and every trigger stays disabled until a finally
 * block clears the flag. Google sign-in first fetches an ID token with the screen's context and
 * passes it to container.auth, while the sheet path calls loginDev with the chosen name and email.
 * Failures are reported through container.toast.
 */
package com.oblera.mobile.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.auth.GoogleSignIn
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.GoogleGlyph
import kotlinx.coroutines.launch

/**
 * Fixed accounts listed in the bottom sheet; each row passes its name and email straight to
 * loginDev, so adding an entry here adds a selectable row with no other change.
 */
private val DEMO_ACCOUNTS = listOf(
    DemoAccount("陳柏宇", "chen@demo.local"),
    DemoAccount("林于捷", "lin@demo.local"),
    DemoAccount("王思恆", "wang@demo.local"),
    DemoAccount("張雅涵", "chang@demo.local"),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(container: AppContainer) {
    val scope = rememberCoroutineScope()
    // picker decides whether the sheet is composed at all; loading is the single in-flight guard
    // read by both login functions, the footer buttons and the sheet rows.
    var picker by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    fun pick(a: DemoAccount) {
        // Early return stops a second tap from launching a parallel login, covering taps that land
        // before recomposition has disabled the row.
        if (loading) return
        loading = true
        scope.launch {
            try {
                container.auth.loginDev(a.name, a.email)
                // The sheet closes only on success; when loginDev throws, it stays open so another
                // account can be picked.
                picker = false
            } catch (e: Exception) {
                container.toast.show(e.message ?: "登入失敗")
            } finally {
                // finally clears the flag on success, failure and coroutine cancellation alike;
                // without it every button would stay disabled.
                loading = false
            }
        }
    }

    // Built inside the composable because MaterialTheme.colorScheme can only be read during
    // composition; it is rebuilt on each recomposition, so theme changes reach the tints.
    val features = listOf(
        Feature(Icons.Outlined.NotificationsActive, MaterialTheme.colorScheme.error, "即時價到通知", "股價碰到目標，立刻收到通知"),
        Feature(Icons.Outlined.Groups, MaterialTheme.colorScheme.primary, "和好友共享清單", "看朋友都在關注哪些股票"),
        Feature(Icons.Outlined.PhoneAndroid, MaterialTheme.colorScheme.tertiary, "推播即時通知", "到價立刻推送到手機"),
    )

    // The context is read here, during composition, because a CompositionLocal cannot be read from
    // inside the launched coroutine that needs it.
    val ctx = LocalContext.current

    fun googleLogin() {
        if (loading) return
        loading = true
        scope.launch {
            try {
                // The token is fetched first; if this call throws, loginGoogle is never reached.
                val token = GoogleSignIn.idToken(ctx)
                container.auth.loginGoogle(token)
            } catch (e: GetCredentialCancellationException) {
                // 使用者取消選帳號，靜默
            } catch (e: Exception) {
                // Any other failure shows its message, or the fallback text when the message is
                // null; the cancellation catch must stay above this one, since that exception is
                // also an Exception and would otherwise be reported here.
                container.toast.show(e.message ?: "登入失敗")
            } finally {
                loading = false
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding().navigationBarsPadding()
    ) {
        // weight(1f) gives this scrolling part all the height the footer leaves, keeping the
        // sign-in buttons pinned to the bottom; Center keeps the intro vertically centered when it
        // fits without scrolling.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Box(
                Modifier.size(84.dp).background(
                    Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary)),
                    RoundedCornerShape(22.dp),
                ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.TrendingUp, null, tint = Color.White, modifier = Modifier.size(44.dp))
            }
            Spacer(Modifier.height(26.dp))
            Text("睡美人價到", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(10.dp))
            Text(
                "和朋友一起盯盤，股價到點\n立刻通知，不再錯過買賣點",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                lineHeight = 25.sp,
            )
            Spacer(Modifier.height(34.dp))
            features.forEach { f ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon tile uses the feature tint at 12% alpha for its background and the
                    // full tint for the glyph.
                    Box(
                        Modifier.size(38.dp)
                            .background(f.tint.copy(alpha = 0.12f), RoundedCornerShape(11.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(f.icon, null, tint = f.tint, modifier = Modifier.size(20.dp)) }
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(f.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text(f.desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 30.dp, vertical = 8.dp)) {
            // Disabled while loading; its content comes from a shared composable lambda defined
            // outside this function.
            OutlinedButton(
                onClick = { googleLogin() },
                enabled = !loading,
                shape = RoundedCornerShape(15.dp),
                modifier = Modifier.fillMaxWidth().height(54.dp),
                content = ComposableSingletonsLoginScreenKt.googleButtonContent,
            )
            TextButton(
                onClick = { picker = true },
                enabled = !loading,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                content = ComposableSingletonsLoginScreenKt.demoAccountButtonText,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "登入即代表同意服務條款與隱私政策\n我們會以你的 Google 姓名做為系統暱稱",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                lineHeight = 18.sp,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The sheet leaves composition as soon as picker turns false, whether from a dismissal or from
    // a successful pick.
    if (picker) {
        ModalBottomSheet(onDismissRequest = { picker = false }, sheetState = sheetState) {
            Row(Modifier.padding(horizontal = 22.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                GoogleGlyph(22.dp)
                Spacer(Modifier.width(10.dp))
                Text("選擇帳號以繼續使用「睡美人價到」", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            HorizontalDivider()
            // Rows stop accepting clicks while loading, and pick also checks the flag itself.
            DEMO_ACCOUNTS.forEach { a ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = !loading) { pick(a) }
                        .padding(horizontal = 22.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(a.name, 42.dp)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(a.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                        Text(a.email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            HorizontalDivider()
            // This row never signs in; it only shows a toast, and unlike the account rows it stays
            // clickable while loading.
            Row(
                Modifier.fillMaxWidth().clickable { container.toast.show("開發模式僅提供示範帳號") }
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(Modifier.size(42.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    content = ComposableSingletonsLoginScreenKt.otherAccountIcon)
                Spacer(Modifier.width(14.dp))
                Text("使用其他帳號", style = MaterialTheme.typography.bodyLarge)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
