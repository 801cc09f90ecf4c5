/*
 * Hosts the whole Compose UI in one activity, taking the container from the App instance and
 * feeding its settings and auth flows into a root composable. That composable applies the theme
 * from settings state. It then shows a spinner, the login screen or the main navigation host,
 * depending on the hydrated and token flows. One long-lived effect relays toast messages into a
 * snackbar host drawn on top.
 */
package com.oblera.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.ui.navigation.AppNavHost
import com.oblera.mobile.ui.screens.auth.LoginScreen
import com.oblera.mobile.ui.theme.SbTheme

/** The single activity: shows [SbApp] with the App's container. Deep links reach AppNavHost's NavController. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast only succeeds when App is the application class, and its container is already
        // set because Application.onCreate runs before any activity.
        val container = (application as App).container
        setContent { SbApp(container) }
    }
}

/** Root Compose entry point. Picks login vs main nav based on auth + hydrated state. */
@Composable
fun SbApp(container: AppContainer) {
    val settingsState by container.settings.state.collectAsStateWithLifecycle()
    SbTheme(settingsState.themeMode, settingsState.riseConv) {
        val hydrated by container.auth.hydrated.collectAsStateWithLifecycle()
        val token by container.auth.token.collectAsStateWithLifecycle()
        val snackbarHost = remember { SnackbarHostState() }

        // Surface container.toast events as Snackbars.
        LaunchedEffect(Unit) {
            container.toast.messages.collect { msg ->
                snackbarHost.showSnackbar(msg)
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hydrated check comes before the token check, so a null token seen during
            // hydration shows the spinner, not the login screen.
            when {
                !hydrated -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                token == null -> LoginScreen(container)
                else -> AppNavHost(container)
            }

            SnackbarHost(
                hostState = snackbarHost,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(bottom = 84.dp),
            )
        }
    }
}
