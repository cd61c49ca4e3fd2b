/*
 * Hosts the signed-in area. A bottom bar picks one of three tabs, and only the chosen tab is
 * composed, so switching away drops its remembered state and it loads again when shown. The
 * conversations tab lists conversations and answers incoming requests, the search tab looks users
 * up by nickname and opens a conversation with one, and the profile tab shows the account, uploads
 * an avatar, resends verification and logs out. Opening a conversation and logging out are handed
 * to the caller through onOpenConversation and onLogout.
 */
package com.example.zunio.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.zunio.data.api.ConversationDto
import com.example.zunio.data.api.UserMeDto
import com.example.zunio.data.api.UserPublicDto
import com.example.zunio.data.repository.AuthRepository
import com.example.zunio.data.repository.ChatRepository
import com.example.zunio.ui.components.AvatarBubble
import com.example.zunio.ui.components.ZunioTextField
import com.example.zunio.ui.components.avatarUrlWithCacheBust
import com.example.zunio.ui.components.displayNameOf
import com.example.zunio.ui.theme.ZunioMuted
import com.example.zunio.ui.theme.ZunioPurple
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HomeShell(
    auth: AuthRepository,
    chat: ChatRepository,
    onOpenConversation: (ConversationDto) -> Unit,
    onLogout: () -> Unit,
) {
    // Index into tabs: 0 is conversations, 1 is search, and any other value is the profile.
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf("Conversații" to Icons.Default.List, "Caută" to Icons.Default.Search, "Profil" to Icons.Default.Person)
    Scaffold(
        containerColor = Color.White,
        bottomBar = {
            NavigationBar {
                // Each pair splits into label and icon; the icon has no description because the
                // label already names the tab.
                tabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (tab) {
                0 -> ConversationsTab(chat, onOpenConversation)
                1 -> SearchTab(chat, onOpenConversation)
                // The lists scroll by themselves; the profile scrolls on short screens.
                else -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ProfileTab(auth, onLogout)
                }
            }
        }
    }
}

@Composable
private fun ConversationsTab(chat: ChatRepository, onOpenConversation: (ConversationDto) -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means not loaded yet, so the empty-list notice appears only after a load that really
    // returned nothing.
    var conversations by remember { mutableStateOf<List<ConversationDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts the effect below and loads the list again; the first
    // composition loads it once.
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        // A successful load clears an earlier error.
        chat.conversations().onSuccess { conversations = it; error = null }.onFailure { error = it.message }
    }
    // Accept and reject answer with the updated conversation, which takes the row's place.
    val answer: (Result<ConversationDto>) -> Unit = { result ->
        result.onSuccess { updated -> conversations = conversations?.map { if (it.id == updated.id) updated else it } }
            .onFailure { error = it.message }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Conversații", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ZunioPurple, modifier = Modifier.weight(1f))
        IconButton(onClick = { reload++ }) { Icon(Icons.Default.Refresh, contentDescription = "Reîncarcă") }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // isEmpty() == true is false for null, so nothing is said while loading.
    if (conversations?.isEmpty() == true) Text("Nu ai încă nicio conversație. Caută pe cineva după nickname.", color = ZunioMuted)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // orEmpty draws no rows while the list is still loading.
        items(conversations.orEmpty(), key = { it.id }) { convo ->
            val name = displayNameOf(convo.peer.displayName, convo.peer.nickname)
            Column(Modifier.fillMaxWidth().clickable { onOpenConversation(convo) }.padding(vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    AvatarBubble(name, convo.peer.avatarUrl)
                    Column(Modifier.weight(1f)) {
                        Text(name, fontWeight = FontWeight.SemiBold)
                        val last = convo.lastMessage
                        // Preview text: "no message yet", or the body when it has text, otherwise
                        // Atașament, for example for an attachment sent without a caption.
                        Text(
                            when {
                                last == null -> "Niciun mesaj încă"
                                !last.body.isNullOrBlank() -> last.body
                                else -> "Atașament"
                            },
                            color = ZunioMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The unread badge is hidden at 0.
                    if (convo.unreadCount > 0) {
                        Text(
                            "${convo.unreadCount}", color = Color.White, fontWeight = FontWeight.Bold,
                            modifier = Modifier.background(ZunioPurple, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
                when {
                    // Order matters: an incoming pending request gets the buttons, and only then
                    // does any other pending one fall to the waiting text; active conversations
                    // show nothing here.
                    convo.isIncomingRequest && convo.isPending -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Cerere nouă de conversație", color = ZunioMuted, modifier = Modifier.align(Alignment.CenterVertically))
                        // The buttons sit inside the clickable row, so a tap on them answers the
                        // request without opening the chat.
                        Button(
                            onClick = { scope.launch { answer(chat.acceptConversation(convo.id)) } },
                            colors = ButtonDefaults.buttonColors(containerColor = ZunioPurple),
                        ) { Text("Acceptă") }
                        OutlinedButton(onClick = { scope.launch { answer(chat.rejectConversation(convo.id)) } }) { Text("Refuză") }
                    }
                    convo.isPending -> Text("Se așteaptă acceptarea cererii", color = ZunioMuted)
                    convo.isRejected -> Text("Cerere refuzată", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun SearchTab(chat: ChatRepository, onOpenConversation: (ConversationDto) -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserPublicDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each keystroke changes query and cancels the running effect, so the 300 ms delay works as a
    // debounce: three letters typed quickly send one search for the full text. Results go back to
    // null first, so the no-results notice disappears while typing, and a blank query searches
    // nothing.
    LaunchedEffect(query) {
        results = null
        if (query.isBlank()) return@LaunchedEffect
        delay(300)
        // The query is trimmed before the call, and a success clears an old error.
        chat.searchUsers(query.trim()).onSuccess { results = it; error = null }.onFailure { error = it.message }
    }
    ZunioTextField(query, { query = it }, "Caută după nickname", Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Search)
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (results?.isEmpty() == true) Text("Niciun utilizator găsit", color = ZunioMuted)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(results.orEmpty(), key = { it.id }) { user ->
            val name = displayNameOf(user.displayName, user.nickname)
            Row(
                Modifier.fillMaxWidth().clickable {
                    // Asks the server for a conversation with this user and hands the result to
                    // onOpenConversation; a failure shows as the error text.
                    scope.launch { chat.openConversation(user.id).onSuccess(onOpenConversation).onFailure { error = it.message } }
                }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AvatarBubble(name, user.avatarUrl)
                Column {
                    Text(name, fontWeight = FontWeight.SemiBold)
                    Text("@${user.nickname}", color = ZunioMuted)
                }
            }
        }
    }
}

@Composable
private fun ProfileTab(auth: AuthRepository, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    var me by remember { mutableStateOf<UserMeDto?>(null) }
    // Passed with the avatar URL to avatarUrlWithCacheBust and reset to the current time after
    // each upload, so the value handed over changes whenever the picture does.
    var avatarVersion by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the account loads once each time the tab is composed.
    LaunchedEffect(Unit) { auth.me().onSuccess { me = it }.onFailure { message = it.message } }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // The upload answers with the updated user, which replaces me.
            auth.uploadAvatar(uri).onSuccess { me = it; avatarVersion = System.currentTimeMillis() }
                .onFailure { message = it.message }
        }
    }
    Text("Profil", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ZunioPurple)
    // Account details and avatar controls wait for me; the message line and the logout button are
    // drawn regardless.
    me?.let { user ->
        val name = displayNameOf(user.displayName, user.nickname)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Tapping the avatar opens the same image picker as the button below.
            AvatarBubble(name, avatarUrlWithCacheBust(user.avatarUrl, avatarVersion), size = 96.dp) { picker.launch("image/*") }
            Column {
                Text(name, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("@${user.nickname}", color = ZunioMuted)
                Text(user.email.orEmpty(), color = ZunioMuted)
            }
        }
        OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Schimbă poza de profil") }
        if (user.emailVerified) {
            Text("Email verificat", color = ZunioPurple)
        } else {
            Text("Email neverificat", color = MaterialTheme.colorScheme.error)
            OutlinedButton(onClick = {
                scope.launch {
                    auth.resendVerification().onSuccess { message = "Ți-am trimis din nou emailul de verificare." }
                        .onFailure { message = it.message }
                }
            }) { Text("Retrimite emailul de verificare") }
        }
    }
    // One line reports load and upload failures and the resend result.
    message?.let { Text(it, color = ZunioMuted) }
    Button(
        onClick = { scope.launch { auth.logout(); onLogout() } },
        colors = ButtonDefaults.buttonColors(containerColor = ZunioPurple),
    ) { Text("Deconectare") }
}
