/*
 * Registration form built on AuthForm, with email, nickname, password and confirmation fields held
 * as local state. While the nickname changes, a delayed server check reports whether it is free
 * and shows the answer under the field. Submit sends all four values to register and calls
 * onRegistered on success; otherwise the failure's message is shown.
 */
package com.example.zunio.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.zunio.data.repository.AuthRepository
import com.example.zunio.ui.components.ZunioTextField
import com.example.zunio.ui.theme.ZunioPurple
import kotlinx.coroutines.delay

@Composable
fun RegisterScreen(
    repository: AuthRepository,
    onRegistered: () -> Unit,
    onGoToLogin: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // null means unknown: the nickname is blank, the check has not answered yet, or the request
    // failed. In each case no hint is shown.
    var nicknameFree by remember { mutableStateOf<Boolean?>(null) }

    // The availability check waits until typing pauses; an unanswered check shows nothing.
    LaunchedEffect(nickname) {
        // Each change to nickname cancels the previous effect, including its delay, so only the
        // last value typed is checked.
        nicknameFree = null
        if (nickname.isBlank()) return@LaunchedEffect
        // Example: typing ana quickly sends one check for ana after 400 ms, not three checks for
        // a, an and ana.
        delay(400)
        // Whitespace at either end is trimmed before the check.
        nicknameFree = repository.nicknameAvailable(nickname.trim()).getOrNull()
    }

    AuthForm(
        title = "Creează cont",
        action = "Înregistrare",
        link = "Ai deja cont? Autentifică-te",
        onLink = onGoToLogin,
        submit = {
            repository.register(email, nickname, password, confirmation)
                .onSuccess { onRegistered() }
                .exceptionOrNull()?.message
        },
    ) {
        ZunioTextField(email, { email = it }, "Email", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Email)
        ZunioTextField(nickname, { nickname = it }, "Nickname", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Person)
        // The colour follows the answer: the theme purple when the nickname is free, the theme
        // error colour when it is taken.
        nicknameFree?.let { free ->
            Text(
                if (free) "Nickname disponibil" else "Nickname indisponibil",
                color = if (free) ZunioPurple else MaterialTheme.colorScheme.error,
            )
        }
        ZunioTextField(
            password, { password = it }, "Parolă", Modifier.fillMaxWidth(),
            leadingIcon = Icons.Default.Lock, visualTransformation = PasswordVisualTransformation(),
        )
        ZunioTextField(
            confirmation, { confirmation = it }, "Confirmă parola", Modifier.fillMaxWidth(),
            leadingIcon = Icons.Default.Lock, visualTransformation = PasswordVisualTransformation(),
        )
    }
}
