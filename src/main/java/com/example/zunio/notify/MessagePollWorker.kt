/*
 * Fetches the conversation list and posts notifications for new peer messages, driven by two
 * callers: a WorkManager job every 15 minutes and the poll service. Both run checkNewMessages,
 * which a mutex limits to one run at a time. A preferences file remembers the last message id
 * notified in each conversation, so each message is shown once. schedule keeps an existing job
 * rather than replacing it, and cancel removes it by the same unique name.
 */
package com.example.zunio.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.zunio.MainActivity
import com.example.zunio.R
import com.example.zunio.ZunioApp
import com.example.zunio.ui.components.displayNameOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Periodic work that checks for new messages once a run. */
class MessagePollWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        checkNewMessages(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "zunio-message-poll"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<MessagePollWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}

/**
 * Shared by both callers, so two checks in this process never read and write the notified ids at
 * the same time.
 */
private val checkLock = Mutex()

/**
 * The check that the worker and the service share: one notification for each conversation whose
 * last message is the peer's and newer than the last one notified there.
 */
suspend fun checkNewMessages(context: Context) = checkLock.withLock {
    val container = (context.applicationContext as ZunioApp).container
    if (!container.authRepository.hasSession()) return@withLock
    // A failed conversation fetch ends this round without notifying; the next round tries again.
    val conversations = container.chatRepository.conversations().getOrNull() ?: return@withLock
    val notified = context.getSharedPreferences("zunio_notified", Context.MODE_PRIVATE)
    val manager = NotificationManagerCompat.from(context)
    manager.createNotificationChannel(
        NotificationChannelCompat.Builder("messages", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Mesaje").build(),
    )
    val open = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
    )
    for (convo in conversations) {
        val message = convo.lastMessage ?: continue
        val key = "c${convo.id}"
        // Example: with 41 stored and a last message 42 from the peer, a notification is posted;
        // the user's own messages and ids up to 41 are skipped. A conversation with nothing stored
        // compares against 0.
        if (message.senderId != convo.peer.id || message.id <= notified.getLong(key, 0L)) continue
        val notification = NotificationCompat.Builder(context, "messages")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayNameOf(convo.peer.displayName, convo.peer.nickname))
            .setContentText(message.body?.takeIf { it.isNotBlank() } ?: "Ți-a trimis un atașament")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The conversation id is the notification id, so a newer message replaces that
        // conversation's previous notification.
        manager.notify(convo.id.toInt(), notification)
        notified.edit().putLong(key, message.id).commit()
    }
}
