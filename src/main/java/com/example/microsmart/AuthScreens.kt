/*
 * Compose login and registration forms built from the shared AuthForm layout and AuthField inputs.
 * Each field is a MutableState that is passed whole to loginFlow or RegistrationSubmit. Each
 * screen holds a busy flag: it is set when the button is pressed, disables the button during the
 * request, and is cleared in a finally block. A thrown error or a cancelled coroutine therefore
 * still re-enables the button.
 */
package com.example.microsmart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Number and password; the number starts from the last one used. The scope runs on the main
 * dispatcher, which loginFlow's toast needs.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onNavigateToRegister: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Starts from the stored last number, or "" when there is none. remember keeps the user's
    // edits across recompositions.
    val username = remember { mutableStateOf(CredentialsManager.getLastUserNumber(context) ?: "") }
    val password = remember { mutableStateOf("") }
    // While true the button is disabled, so a second tap cannot start a parallel request.
    var busy by remember { mutableStateOf(false) }

    AuthForm("Вход") {
        AuthField(username, "Номер", KeyboardType.Number)
        AuthField(password, "Пароль", KeyboardType.Password)
        Button(
            onClick = {
                busy = true
                scope.launch {
                    // finally clears busy whether loginFlow returns, throws or is cancelled.
                    try { loginFlow(context, username, password, onLoginSuccess) } finally { busy = false }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Войти") }
        TextButton(onClick = onNavigateToRegister) { Text("Нет аккаунта? Регистрация") }
    }
}

/** Display name and password; the server gives the number. Runs on the main thread (toasts). */
@Composable
fun RegisterScreen(onNavigateToLogin: () -> Unit, onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val displayNameState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    AuthForm("Регистрация") {
        AuthField(displayNameState, "Имя", KeyboardType.Text)
        AuthField(passwordState, "Пароль", KeyboardType.Password)
        Button(
            onClick = {
                busy = true
                scope.launch {
                    try {
                        // Builds the submit action from the form states and this scope, then
                        // invokes it at once.
                        RegistrationSubmit(context, onNavigateToLogin, displayNameState, passwordState, scope, onLoginSuccess)()
                    } finally { busy = false }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Зарегистрироваться") }
        TextButton(onClick = onNavigateToLogin) { Text("Уже есть аккаунт? Войти") }
    }
}

@Composable
private fun AuthForm(title: String, content: @Composable () -> Unit) {
    // Fills the screen and centres its children vertically, 12 dp apart.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun AuthField(state: MutableState<String>, label: String, type: KeyboardType) {
    // Masking follows the keyboard type: only Password fields are shown as dots.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation()
            else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
