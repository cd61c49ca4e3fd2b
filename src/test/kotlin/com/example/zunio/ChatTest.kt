/*
 * Opens the only conversation from the list, with three messages already on the server. It then
 * checks their order, the seen label, the read mark and sending text.
 */
package com.example.zunio

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ChatTest : AppTest() {
    @Before fun inChat() {
        api["GET /api/me"] = ok(user(1, "ana"))
        api["GET /api/conversations"] = ok("[${conversation(5, "bogdan")}]")
        // This answer carries meta beside data, so it is written out instead of using ok; the
        // server lists newest first.
        api["GET /api/conversations/5/messages"] =
            """{"data":[${message(3, 6, "Trei")},${message(2, 1, "Doi")},${message(1, 6, "Unu")}],
            "meta":{"peer_last_read_message_id":2,"conversation_status":"active"}}"""
        api["POST /api/conversations/5/read"] = ok(conversation(5, "bogdan"))
        start { tokenStore.saveAuth("t1", "{}") }
        waitFor("bogdan")
        compose.onNodeWithText("bogdan").performClick()
        waitFor("Trei")
    }

    @Test fun messagesShowOldestFirstWithSeenMarkAndNewestIsMarkedRead() {
        val top = listOf("Unu", "Doi", "Trei").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The page arrives newest first, yet the bubbles must be drawn oldest at the top.
        assertTrue(top == top.sorted())
        // Only message 2 is from user 1, the id /api/me returns, and within
        // peer_last_read_message_id 2, so exactly one label exists.
        compose.onNodeWithText("Văzut").assertExists()
        // The read mark uses the newest id, 3.
        compose.waitUntil(5_000) { api.requests.any { it == """POST /api/conversations/5/read {"up_to_message_id":3}""" } }
    }

    @Test fun sendingTextPostsItAndShowsIt() {
        api["POST /api/conversations/5/messages"] = 201 to ok(message(4, 1, "Ce faci?"))
        compose.onNodeWithText("Scrie un mesaj").performTextInput("Ce faci?")
        compose.onNodeWithContentDescription("Trimite").performClick()
        waitFor("Ce faci?")
        assertTrue(api.requests.any { it.startsWith("POST /api/conversations/5/messages") && "\"body\":\"Ce faci?\"" in it })
    }
}
