/*
 * Follows the app from launch through its first routing decisions: starting with nothing stored,
 * registering, a wrong password, a rejected or unreachable session and a biometric re-login. Each
 * is judged by the text shown and the requests recorded. MainLooperCalls runs HTTP calls on the
 * main looper instead of on the calling thread.
 */
package com.example.zunio

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt

class AuthTest : AppTest() {
    /** The README's start: the real Application's AppContainer, pointed at the stand-in server. */
    @Test fun startWithNothingStoredShowsRegister() {
        // start() is not called, so no setup stores a token or credentials before launch.
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Creează cont")
    }

    @Test fun registeringLandsOnHome() {
        api["GET /api/nicknames/availability"] = ok("""{"available":true}""")
        api["POST /api/auth/register"] = auth(1, "ana")
        api["GET /api/me"] = ok(user(1, "ana"))
        api["GET /api/conversations"] = ok("[]")
        start()
        compose.onNodeWithText("Email").performTextInput("ana@zunio.ro")
        compose.onNodeWithText("Nickname").performTextInput("ana")
        // The availability check must answer before the form is finished.
        waitFor("Nickname disponibil")
        compose.onNodeWithText("Parolă").performTextInput("parola123")
        compose.onNodeWithText("Confirmă parola").performTextInput("parola123")
        // Scrolled into view first, as the button can sit below the visible part of the form.
        compose.onNodeWithText("Înregistrare").performScrollTo().performClick()
        waitFor("Conversații")
        assertTrue(api.requests.any { it.startsWith("POST /api/auth/register") && "\"nickname\":\"ana\"" in it })
    }

    @Test fun wrongPasswordShowsFriendlyErrorAndStaysOnLogin() {
        api["POST /api/auth/login"] = 401 to """{"data":null,"error":{"code":"invalid_credentials","message":"Invalid."}}"""
        api["GET /api/me"] = 401 to """{"data":null,"error":{"code":"unauthenticated","message":"no"}}"""
        // A remembered account plus a token that /api/me refuses leads to the login screen instead
        // of registration.
        start { credentialStore.remember("ana@zunio.ro", "veche"); tokenStore.saveAuth("t1", "{}") }
        waitFor("Bine ai revenit")
        compose.onNodeWithText("Parolă").performTextInput("gresita")
        compose.onNodeWithText("Autentificare").performClick()
        // The 401 with invalid_credentials is shown as the fixed Romanian message rather than the
        // server's text.
        waitFor("Email sau parolă greșită.")
        compose.onNodeWithText("Bine ai revenit").assertExists()
    }

    @Test fun rejectedSessionGoesToRegisterWhenNothingIsRemembered() {
        api["GET /api/me"] = 401 to """{"data":null,"error":{"code":"unauthenticated","message":"no"}}"""
        start { tokenStore.saveAuth("t1", "{}") }
        waitFor("Creează cont")
        // The refused token is also removed from the store.
        assertTrue(app.container.tokenStore.token() == null)
    }

    @Test fun unreachableServerKeepsStoredSessionAndGoesHome() {
        // The server is shut down inside setup, before launch, so every call fails;
        // MainLooperCalls makes that failure resume on the main looper.
        start(MainLooperCalls()) { tokenStore.saveAuth("t1", "{}"); api.server.shutdown() }
        waitFor("Conversații")
        assertTrue(app.container.tokenStore.token() == "t1")
    }

    @Test fun fingerprintLogsInAgainWithRememberedCredentials() {
        api["POST /api/auth/login"] = auth(1, "ana")
        api["GET /api/me"] = ok(user(1, "ana"))
        api["GET /api/conversations"] = ok("[]")
        start { credentialStore.remember("ana@zunio.ro", "parola123") }
        // With only remembered credentials and no token, the app raises a biometric prompt, and
        // the test passes it through Robolectric's shadow.
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Conversații")
        assertTrue(api.requests.any { it.startsWith("POST /api/auth/login") && "\"password\":\"parola123\"" in it })
    }
}

/** Runs each call later on the main looper, so a failed call resumes its caller there, as on a device. */
class MainLooperCalls : AbstractExecutorService() {
    /**
     * Posted rather than run inline, so the call finishes on a later pass of the main looper.
     */
    override fun execute(command: Runnable) { Handler(Looper.getMainLooper()).post(command) }
    /**
     * The lifecycle methods do nothing, and awaitTermination reports true at once.
     */
    override fun shutdown() = Unit
    override fun shutdownNow() = emptyList<Runnable>()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
}
