/*
 * Lays out the form shared by login and registration in a white, scrollable column and runs its
 * submit action. A button press clears the old error, disables the button and launches submit in
 * the form's coroutine scope. The returned message, or null, then becomes the shown error and the
 * button is enabled again. Callers pass their fields as a composable lambda placed between the
 * title and the error.
 */
package com.example.zunio.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.zunio.R
import com.example.zunio.ui.theme.ZunioMuted
import com.example.zunio.ui.theme.ZunioPurple
import kotlinx.coroutines.launch

/**
 * What RegisterScreen and LoginScreen share: the logo, a title, their fields, the error of the
 * last submit, the action button and a link to the other screen. submit answers with an error
 * message, or null on success.
 */
@Composable
internal fun AuthForm(
    title: String,
    action: String,
    link: String,
    onLink: () -> Unit,
    submit: suspend () -> String?,
    fields: @Composable ColumnScope.() -> Unit,
) {
    // This scope is tied to the form's place in composition, so a submit still running is
    // cancelled when the form leaves the screen.
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    // Guards against double submission: while it is true, the button is disabled.
    var busy by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.ic_launcher_full), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = ZunioPurple)
        // The caller's fields render in this column, so they inherit its 12 dp spacing and
        // horizontal centring.
        fields()
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                busy = true
                error = null
                scope.launch {
                    // A null answer leaves no error shown; a string is shown above the button.
                    error = submit()
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ZunioPurple),
        ) { Text(action) }
        TextButton(onClick = onLink) { Text(link, color = ZunioMuted) }
    }
}
