/*
 * Sends each failing answer to three different calls and requires the same error message from all
 * of them.
 */
package com.example.zunio

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The envelope rules that both repositories rest on, through their calls. */
class EnvelopeTest : AppTest() {
    @Test fun failuresReadTheMessageInItsOrder() = runBlocking {
        // Built without start, so no activity runs and the container's own HTTP client is used.
        val container = AppContainer(app, api.server.url("/api/").toString())
        val calls = listOf<suspend () -> Result<*>>(
            { container.authRepository.me() },
            { container.chatRepository.conversations() },
            { container.chatRepository.messagesPage(5) },
        )
        // Expected precedence: error.message first, then a field error, then "Request failed" with
        // the status; a 401 with invalid_credentials reads as the friendly login text.
        val cases = listOf(
            (200 to """{"data":null}""") to "Request failed (200)",
            (200 to """{"data":null,"error":{"message":"Din corp"}}""") to "Din corp",
            (422 to """{"data":null,"error":{"message":"Mesaj","errors":{"email":["Câmp"]}}}""") to "Mesaj",
            (422 to """{"data":null,"error":{"errors":{"email":["Emailul e folosit"]}}}""") to "Emailul e folosit",
            (500 to "") to "Request failed (500)",
            (401 to """{"data":null,"error":{"code":"invalid_credentials","message":"Bad"}}""") to "Email sau parolă greșită.",
        )
        for ((answer, expected) in cases) {
            // Every route gets the same answer before the calls run.
            for (key in listOf("GET /api/me", "GET /api/conversations", "GET /api/conversations/5/messages")) api[key] = answer
            for (call in calls) assertEquals(expected, call().exceptionOrNull()?.message)
        }
    }
}
