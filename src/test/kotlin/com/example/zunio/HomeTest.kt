/*
 * Drives the signed-in home screen against a stubbed HTTP API keyed by "METHOD path". Each test
 * registers canned responses, starts the app with a saved token and waits for visible text. It
 * then clicks and checks the UI, the recorded requests or the background work state. The @Before
 * stubs for the current user and conversation 5's empty message list must exist before start, so
 * that home and chat can load.
 */
package com.example.zunio

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import com.example.zunio.notify.MessagePollService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Before fun signedIn() {
        api["GET /api/me"] = ok(user(1, "ana"))
        api["GET /api/conversations/5/messages"] = ok("[]")
    }

    @Test fun listShowsPeerWithUnreadCountAndOpensChat() {
        // Conversation 5 has last message "Salut!" and unread = 3, so its row should show the peer
        // name, that text and the count "3".
        api["GET /api/conversations"] = ok("[${conversation(5, "bogdan", last = message(9, 6, "Salut!"), unread = 3)}]")
        start { tokenStore.saveAuth("t1", "{}") }
        waitFor("bogdan")
        compose.onNodeWithText("Salut!").assertExists()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("bogdan").performClick()
        // This hint text appears only on the chat screen, so finding it proves the click navigated
        // there.
        waitFor("Scrie un mesaj")
    }

    @Test fun acceptingRequestPostsAcceptAndRowTurnsActive() {
        api["GET /api/conversations"] = ok("[${conversation(5, "bogdan", status = "pending", incoming = true)}]")
        api["POST /api/conversations/5/accept"] = ok(conversation(5, "bogdan"))
        start { tokenStore.saveAuth("t1", "{}") }
        waitFor("Acceptă")
        compose.onNodeWithText("Acceptă").performClick()
        // Waiting for the recorded accept request keeps the next checks from running before the
        // response lands. That stub returns conversation 5 without pending status, so the button
        // should vanish while the row remains.
        compose.waitUntil(5_000) { api.requests.any { it.startsWith("POST /api/conversations/5/accept") } }
        compose.onNodeWithText("Acceptă").assertDoesNotExist()
        compose.onNodeWithText("bogdan").assertExists()
    }

    @Test fun logoutCallsServerStopsBackgroundMessagingAndLandsOnLogin() {
        api["GET /api/conversations"] = ok("[]")
        api["POST /api/auth/logout"] = ok("""{"message":"ok"}""")
        start { tokenStore.saveAuth("t1", "{}") }
        waitFor("Profil")
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zunio-message-poll")
        // Sign-in is expected to have enqueued the unique poll work, and single() also asserts
        // that exactly one entry exists.
        assertFalse(work.get().single().state.isFinished)
        compose.onNodeWithText("Profil").performClick()
        waitFor("Deconectare")
        compose.onNodeWithText("Deconectare").performClick()
        waitFor("Bine ai revenit")
        assertTrue(api.requests.any { it.startsWith("POST /api/auth/logout") })
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("zunio-message-poll").get().all { it.state.isFinished })
        // Robolectric records stopped services, confirming that logout stopped MessagePollService.
        assertEquals(MessagePollService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
