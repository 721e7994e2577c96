/*
 * Builds the logged-out screen: one scrolling column that holds either the login or the register
 * form, a toggle between them, and a button that opens the server address dialog. Each form keeps
 * its own field, error and busy states. It submits through loginSubmit or registerSubmit, which
 * check the input locally, set busy, then call the repo in a coroutine of the screen's scope. A
 * successful registration shows the server's reply text under the form.
 */
package com.pritelor.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritelor.client.ApiException
import com.pritelor.client.ChatRepo
import com.pritelor.client.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 登录 / 注册（互相切换），以及服务地址入口。 */
@Composable
fun AuthScreens(repo: ChatRepo) {
    // rememberSaveable keeps the chosen form across configuration changes; the dialog flag uses
    // plain remember and is lost then.
    var registering by rememberSaveable { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    // Both forms share this scope. It is cancelled when this screen leaves composition, which
    // cancels a request in flight and still runs its finally block.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_name), fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(vertical = 24.dp))
        // The two forms sit in separate branches, so switching discards the other form's
        // remembered input, error and busy flag.
        if (registering) RegisterForm(repo, scope) else LoginForm(repo, scope)
        TextButton({ registering = !registering }) {
            Text(if (registering) "已有账号，去登录" else "没有账号？注册")
        }
        TextButton({ showServer = true }) { Text("服务地址") }
    }
    if (showServer) ServerDialog(repo = repo, onDismiss = { showServer = false })
}

@Composable
private fun LoginForm(repo: ChatRepo, scope: CoroutineScope) {
    // Prefilled from the last username saved in prefs, read only on first composition.
    val username = remember { mutableStateOf(repo.prefs.lastUsername) }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // While busy is true the submit button is disabled, so a second tap cannot start another
    // request.
    val busy = remember { mutableStateOf(false) }
    Field(username, "用户名")
    Field(password, "密码", secret = true)
    ErrorText(error)
    // LoginSubmitAction gets the same states, in the same order, as loginSubmit's parameters.
    Button(
        onClick = LoginSubmitAction(scope, busy, username, password, error, repo),
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
    ) { with(LoginButtonLabel(busy)) { Content() } }
}

@Composable
private fun RegisterForm(repo: ChatRepo, scope: CoroutineScope) {
    val username = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val success = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Field(username, "用户名")
    Field(nickname, "昵称")
    Field(password, "密码", secret = true)
    Field(confirm, "确认密码", secret = true)
    ErrorText(error)
    // success holds the reply text from a completed registration; an empty value means there is
    // nothing to show.
    if (success.value.isNotEmpty()) Text(success.value, color = MaterialTheme.colorScheme.primary)
    Button(
        onClick = RegisterSubmitAction(scope, username, password, confirm, error, busy, repo, nickname, success),
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth(),
    ) { with(RegisterButtonLabel(busy)) { Content() } }
}

@Composable
private fun Field(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ErrorText(error: MutableState<String>) {
    // An empty string means no error, so clearing the state hides the text.
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
}

internal fun loginSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    repo: ChatRepo,
) {
    // Only a blank username or an empty password is refused; a password made of spaces passes. A
    // refused input sends nothing to the server.
    if (username.value.isBlank() || password.value.isEmpty()) {
        error.value = "请输入用户名和密码"
        return
    }
    // busy is set before the launch, so the button disables at once, and the old error is cleared
    // before the new attempt.
    busy.value = true
    error.value = ""
    scope.launch {
        // Success needs nothing here: the repo moves auth to LoggedIn and AppRoot shows the chat.
        try {
            // The username is trimmed, but the password is sent exactly as typed.
            repo.login(username.value.trim(), password.value)
        } catch (e: ApiException) {
            // An ApiException's message is the text to show; the fallback applies only when that
            // message is null.
            error.value = e.message ?: "登录失败"
        } finally {
            // Runs however the coroutine ends: success, failure or cancellation.
            busy.value = false
        }
    }
}

internal fun registerSubmit(
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    repo: ChatRepo,
    nickname: MutableState<String>,
    success: MutableState<String>,
) {
    // The checks run in order and the first failing one wins, so an empty password never shows the
    // mismatch message. An empty result also clears an error left from an earlier try.
    error.value = when {
        username.value.isBlank() || password.value.isEmpty() -> "请输入用户名和密码"
        password.value != confirm.value -> "两次输入的密码不一致"
        else -> ""
    }
    if (error.value.isNotEmpty()) return
    busy.value = true
    // The previous success text is hidden while the new request runs.
    success.value = ""
    scope.launch {
        try {
            // The value that register returns is shown as the success text; the fields keep their
            // contents afterwards.
            success.value = repo.api.register(username.value.trim(), password.value, nickname.value.trim())
        } catch (e: ApiException) {
            // On failure success stays empty, because it was cleared above.
            error.value = e.message ?: "注册失败"
        } finally {
            busy.value = false
        }
    }
}
