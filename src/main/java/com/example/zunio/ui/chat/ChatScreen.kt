/*
 * Shows one conversation. A loop reads its message page every REFRESH_MILLIS, replaces the list,
 * updates the peer's read mark and the status, and marks the newest message read. Text, picked
 * files and camera photos all go through the sent handler, which appends the returned message
 * unless a poll already brought it, then clears the draft and the error. The status decides which
 * banner shows and whether the input row is drawn, and MessageBubble draws each message with its
 * attachment, body and seen label.
 */
package com.example.zunio.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.example.zunio.data.api.ConversationDto
import com.example.zunio.data.api.MessageDto
import com.example.zunio.data.repository.ChatRepository
import com.example.zunio.ui.components.AvatarBubble
import com.example.zunio.ui.components.ZunioTextField
import com.example.zunio.ui.components.displayNameOf
import com.example.zunio.ui.theme.ZunioMuted
import com.example.zunio.ui.theme.ZunioPurple
import com.example.zunio.ui.theme.ZunioPurpleSoft
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pause between page reads, so a new message from the peer appears about 3 seconds plus request
 * time after it is stored.
 */
private const val REFRESH_MILLIS = 3_000L

@Composable
fun ChatScreen(
    conversation: ConversationDto,
    myUserId: Long,
    repository: ChatRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val peerName = displayNameOf(conversation.peer.displayName, conversation.peer.nickname)
    var messages by remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    // Seeded from the conversation so seen labels are right before the first page arrives; each
    // page then overwrites it.
    var peerLastRead by remember { mutableLongStateOf(conversation.peerLastReadMessageId) }
    // Starts from the conversation and follows the page's status, so an acceptance or refusal made
    // elsewhere changes the banner and input row within one poll.
    var status by remember { mutableStateOf(conversation.status) }
    // The draft is also the caption for both attachment sends and is cleared only after a
    // successful send.
    var text by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the camera's target file from the Foto tap until the TakePicture result, which reports
    // only whether a picture was taken.
    var photo by remember { mutableStateOf<File?>(null) }
    val listState = rememberLazyListState()

    // The page is read again while the screen is open; the newest message is marked read once.
    LaunchedEffect(conversation.id) {
        // Highest id already marked read. Example: with 2 marked and a page ending in id 3,
        // markRead(…, 3) is sent once and later polls ending in 3 skip it; a failed markRead
        // leaves 2, so the next poll tries again.
        var markedRead = conversation.myLastReadMessageId
        while (true) {
            // The page replaces the whole list rather than merging into it.
            repository.messagesPage(conversation.id).onSuccess { page ->
                messages = page.messages
                peerLastRead = page.peerLastReadMessageId
                page.conversationStatus?.let { status = it }
                // The last element is taken as newest, so the page must come oldest first; an
                // empty page gives 0 and marks nothing.
                val newest = page.messages.lastOrNull()?.id ?: 0L
                if (newest > markedRead && repository.markRead(conversation.id, newest).isSuccess) markedRead = newest
            }.onFailure { error = it.message }
            // The pause follows failures too, so an unreachable server is retried at the same pace
            // until the screen leaves composition and the effect is cancelled.
            delay(REFRESH_MILLIS)
        }
    }
    // Keyed on the count, so the list jumps to the end only when the number of messages changes,
    // not when a poll returns the same number.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }

    // Shared by all three send paths; the id check stops a duplicate when a poll has already
    // included the sent message.
    val sent: (Result<MessageDto>) -> Unit = { result ->
        result.onSuccess { message ->
            if (messages.none { it.id == message.id }) messages = messages + message
            text = ""
            error = null
        }.onFailure { error = it.message }
    }
    // A null uri means the picker was cancelled and nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { sent(repository.sendAttachment(conversation.id, uri, text)) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = photo
        if (taken && file != null) scope.launch { sent(repository.sendFileAttachment(conversation.id, file, "image/jpeg", text)) }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().background(ZunioPurpleSoft).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi") }
            AvatarBubble(peerName, conversation.peer.avatarUrl, size = 40.dp)
            Text(peerName, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // Only pending and rejected get a banner; any other status shows none.
        when (status) {
            "pending" -> Banner(
                if (conversation.isIncomingRequest) "Acceptă cererea din lista de conversații ca să poți răspunde."
                else "Cererea așteaptă ca $peerName să o accepte.",
            )
            "rejected" -> Banner("Conversația a fost refuzată. Nu mai poți trimite mesaje.")
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(messages, key = { it.id }) { message ->
                MessageBubble(message, mine = message.senderId == myUserId, seen = message.id <= peerLastRead)
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp)) }
        // A rejected conversation drops the whole input row; a pending one keeps it.
        if (status != "rejected") {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { picker.launch("*/*") }) { Icon(Icons.Default.Add, contentDescription = "Atașează") }
                // Each photo gets a new file under cacheDir/camera. mkdirs creates the folder on
                // first use, and the authority must match a FileProvider that covers that folder.
                TextButton(onClick = {
                    val file = File(context.cacheDir, "camera/photo_${System.currentTimeMillis()}.jpg")
                    file.parentFile?.mkdirs()
                    photo = file
                    camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                }) { Text("Foto", color = ZunioPurple) }
                ZunioTextField(text, { text = it }, "Scrie un mesaj", Modifier.weight(1f), singleLine = false)
                // A blank draft sends nothing; otherwise the trimmed text is posted.
                IconButton(onClick = {
                    if (text.isNotBlank()) scope.launch { sent(repository.sendText(conversation.id, text.trim())) }
                }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Trimite", tint = ZunioPurple) }
            }
        }
    }
}

/**
 * Full-width muted notice on the soft purple band, used for request status.
 */
@Composable
private fun Banner(text: String) {
    Text(text, color = ZunioMuted, modifier = Modifier.fillMaxWidth().background(ZunioPurpleSoft).padding(12.dp))
}

/**
 * Puts the user's own bubbles at the end and others at the start, with width capped at 280 dp.
 * Image messages get a preview and other attachments a file label; a non-blank body follows, and
 * the seen label appears under own messages only.
 */
@Composable
private fun MessageBubble(message: MessageDto, mine: Boolean, seen: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 280.dp)
                .background(if (mine) ZunioPurple else ZunioPurpleSoft, RoundedCornerShape(16.dp))
                .padding(10.dp),
        ) {
            val color = if (mine) Color.White else Color.Black
            message.attachment?.let { attachment ->
                if (message.type == "image") {
                    AsyncImage(attachment.url, contentDescription = attachment.name, modifier = Modifier.size(200.dp))
                } else {
                    Text("📎 ${attachment.name ?: "Fișier"}", color = color, fontWeight = FontWeight.SemiBold)
                }
            }
            message.body?.takeIf { it.isNotBlank() }?.let { Text(it, color = color) }
        }
        if (mine && seen) Text("Văzut", color = ZunioMuted, fontSize = 12.sp)
    }
}
