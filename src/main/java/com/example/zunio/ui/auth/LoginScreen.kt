/*
 * Login form built on AuthForm. The email starts from the remembered address, and the checkbox
 * starts from whether an account is remembered. After a successful login, the checkbox decides
 * whether the email and password are stored for fingerprint login or all stored credentials are
 * erased, and then the caller's onAuthenticated runs. A failed login shows the failure's message.
 */
package com.example.zunio.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.zunio.data.local.CredentialStore
import com.example.zunio.data.repository.AuthRepository
import com.example.zunio.ui.components.ZunioTextField
import com.example.zunio.ui.theme.ZunioMuted

@Composable
fun LoginScreen(
    repository: AuthRepository,
    credentialStore: CredentialStore,
    onAuthenticated: () -> Unit,
    onGoToRegister: () -> Unit,
) {
    var email by remember { mutableStateOf(credentialStore.email().orEmpty()) }
    var password by remember { mutableStateOf("") }
    // Named remember, this local shadows the Compose remember function for the rest of the body.
    var remember by remember { mutableStateOf(credentialStore.isRemembered) }

    AuthForm(
        title = "Bine ai revenit",
        action = "Autentificare",
        link = "Nu ai cont? Înregistrează-te",
        onLink = onGoToRegister,
        submit = {
            repository.login(email, password)
                .onSuccess {
                    // Example: a user who unticks the box and logs in loses the saved pair, so a
                    // later start without a session goes to Register instead of the fingerprint
                    // prompt.
                    if (remember) credentialStore.remember(email, password) else credentialStore.forget()
                    onAuthenticated()
                }
                .exceptionOrNull()?.message
        },
    ) {
        ZunioTextField(email, { email = it }, "Email", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Email)
        ZunioTextField(
            password, { password = it }, "Parolă", Modifier.fillMaxWidth(),
            leadingIcon = Icons.Default.Lock, visualTransformation = PasswordVisualTransformation(),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = remember, onCheckedChange = { remember = it })
            Text("Ține-mă minte pentru autentificarea cu amprenta", color = ZunioMuted)
        }
    }
}
