/*
 * Runs MessagePollWorker directly against the mock server and checks the notification it posts
 * through Robolectric's NotificationManager shadow. The second doWork after cancelAll checks that
 * an already seen message is not notified again.
 */
package com.example.zunio

import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.zunio.notify.MessagePollWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessagePollTest : AppTest() {
    @Test fun newIncomingMessageIsNotifiedOnce() = runBlocking {
        api["GET /api/conversations"] = ok("[${conversation(5, "bogdan", last = message(9, 6, "Salut!"), unread = 1)}]")
        // The container is replaced before the worker is built, so the worker uses the mock
        // server's base URL and the saved token.
        app.container = AppContainer(app, api.server.url("/api/").toString()).apply { tokenStore.saveAuth("t1", "{}") }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        val worker = TestListenableWorkerBuilder<MessagePollWorker>(app).build()

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val posted = notifications.allNotifications.single()
        assertEquals("bogdan", shadowOf(posted).contentTitle)
        assertEquals("Salut!", shadowOf(posted).contentText)

        // Clearing the tray means any notification after the second run would be a repeat.
        manager.cancelAll()
        worker.doWork()
        assertEquals(0, notifications.allNotifications.size)
    }
}
