package com.example.zunio.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.zunio.R
import com.example.zunio.data.repository.AuthRepository
import com.example.zunio.ui.components.ZunioTextField
import com.example.zunio.ui.theme.ZunioMuted
import com.example.zunio.ui.theme.ZunioPurple
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun RegisterScreen(
    repository: AuthRepository,
    onRegistered: () -> Unit,
    onGoToLogin: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var nicknameFree by remember { mutableStateOf<Boolean?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The availability check waits until typing pauses; an unanswered check shows nothing.
    LaunchedEffect(nickname) {
        nicknameFree = null
        if (nickname.isBlank()) return@LaunchedEffect
        delay(400)
        nicknameFree = repository.nicknameAvailable(nickname.trim()).getOrNull()
    }

    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.ic_launcher_full), contentDescription = null, modifier = Modifier.size(72.dp))
        Text("Creează cont", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = ZunioPurple)
        ZunioTextField(email, { email = it }, "Email", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Email)
        ZunioTextField(nickname, { nickname = it }, "Nickname", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Person)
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
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    repository.register(email, nickname, password, confirmation)
                        .onSuccess { onRegistered() }
                        .onFailure { error = it.message }
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ZunioPurple),
        ) { Text("Înregistrare") }
        TextButton(onClick = onGoToLogin) { Text("Ai deja cont? Autentifică-te", color = ZunioMuted) }
    }
}
