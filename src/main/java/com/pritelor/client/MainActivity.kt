/*
 * Starts the Compose UI from the launcher activity and chooses the screen from the repository's
 * auth state. onCreate hands the app-wide repo this activity's lifecycle events before setting
 * content, so the repo sees the activity's lifecycle from its start. AppRoot then shows a spinner
 * while Checking, the auth screens when LoggedOut and the chat for LoggedIn, and shows every
 * repository notice as a short toast.
 */
package com.pritelor.client

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pritelor.client.ui.AuthScreens
import com.pritelor.client.ui.ChatScreen

/** The launcher activity: shows AppRoot with the process's repo, which follows its lifecycle. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ChatScreen pads for the system bars itself.
        enableEdgeToEdge()
        val repo = (application as App).repo
        lifecycle.addObserver(repo)
        setContent { MaterialTheme(colorScheme = AppColors) { AppRoot(repo) } }
    }
}

val AppColors = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8EFFF),
    background = Color(0xFFF4F5F7),
    surface = Color.White,
    surfaceVariant = Color(0xFFF4F5F7),
)

@Composable
fun AppRoot(repo: ChatRepo) {
    val state by repo.auth.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Show repository notices as toasts.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one collector is started when AppRoot enters composition and is not
        // restarted by recompositions.
        repo.notices.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    // Binding state to a local lets the LoggedIn branch smart-cast and read s.user.
    when (val s = state) {
        AuthState.Checking -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        AuthState.LoggedOut -> AuthScreens(repo)
        is AuthState.LoggedIn -> ChatScreen(repo, s.user)
    }
}
