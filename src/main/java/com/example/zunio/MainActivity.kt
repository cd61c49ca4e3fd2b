/*
 * Hosts a Compose navigation graph that chooses a start screen on a cold launch and then moves
 * between register, login, home and chat. The splash route checks a stored session with the
 * server, tries a biometric re-login with the remembered email and password, or sends the user to
 * login or registration. ZunioRoot holds two pieces of shared state: the selected conversation and
 * the signed-in user id. The home and auth routes write them and the chat route reads them. Each
 * successful sign-in path starts background message polling before going home, and logout or a
 * rejected session stops it.
 */
package com.example.zunio

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.zunio.data.api.ConversationDto
import com.example.zunio.notify.MessagePollService
import com.example.zunio.notify.MessagePollWorker
import com.example.zunio.security.BiometricHelper
import com.example.zunio.ui.auth.LoginScreen
import com.example.zunio.ui.auth.RegisterScreen
import com.example.zunio.ui.chat.ChatScreen
import com.example.zunio.ui.home.HomeShell
import com.example.zunio.ui.navigation.Routes
import com.example.zunio.ui.theme.ZunioPurple
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Extends FragmentActivity so that findFragmentActivity can find this activity from the Compose
 * context and hand it to the biometric prompt.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails at runtime unless the manifest's application class is ZunioApp.
        val container = (application as ZunioApp).container
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = ZunioPurple)) { ZunioRoot(container) }
        }
    }
}

/**
 * Top-level routing surface:
 *  - an existing session goes straight to the home screen
 *  - a remembered account can log in again after biometric authentication
 *  - otherwise the user is sent to login or registration
 */
@Composable
fun ZunioRoot(container: AppContainer) {
    val navController = rememberNavController()
    // This scope belongs to ZunioRoot, not to any one route, so coroutines started from it keep
    // running after the splash or auth screen is popped.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Shared state passed from the conversation list into the chat room.
    val activeConversation = remember { mutableStateOf<ConversationDto?>(null) }
    // 0 stands for an unknown user. It stays 0 whenever me() fails, and that value is what
    // ChatScreen receives.
    val myUserId = remember { mutableLongStateOf(0L) }

    // Requests the notification permission on Android 13+; the result is not used.
    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { }

    NavHost(navController = navController, startDestination = Routes.Splash.route) {
        composable(Routes.Splash.route) {
            // Decide cold-start destination based on session + remember capability.
            Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ZunioPurple)
            }

            // Keyed on Unit, so the decision runs once each time the splash route enters
            // composition. It is cancelled if splash leaves composition, which also cancels a
            // pending awaitBiometric.
            LaunchedEffect(Unit) {
                if (container.authRepository.hasSession()) {
                    // Server tells us who is logged in; cache the user id locally.
                    container.authRepository.me().onSuccess {
                        myUserId.longValue = it.id
                        startBackgroundMessaging(context, notificationPermission)
                        // Removing splash from the back stack keeps Back from re-running this
                        // decision.
                        navController.navigate(Routes.Home.route) { popUpTo(Routes.Splash.route) { inclusive = true } }
                    }.onFailure {
                        // A stored session that the server rejects is dropped, and polling is
                        // stopped before the user is routed on. When the server cannot be reached,
                        // the session is kept and the user goes home, leaving myUserId at 0.
                        if (it is IOException) {
                            // A network failure says nothing about whether the token is still
                            // valid, so the session is kept and polling still starts.
                            startBackgroundMessaging(context, notificationPermission)
                            navController.goHome()
                            return@onFailure
                        }
                        // Any other failure, such as an unauthenticated answer, clears the session
                        // before routing.
                        container.authRepository.logout()
                        stopBackgroundMessaging(context)
                        // After a rejected session, a remembered account goes to login and any
                        // other user goes to registration.
                        if (container.credentialStore.isRemembered) navController.goLogin() else navController.goRegister()
                    }
                } else if (!container.credentialStore.isRemembered) {
                    navController.goRegister()
                } else if (!BiometricHelper.canAuthenticate(context)) {
                    navController.goLogin()
                } else {
                    // LocalContext may be a ContextWrapper around the activity, so the chain is
                    // unwrapped. If no FragmentActivity is found, the user logs in by hand.
                    val activity = context.findFragmentActivity()
                    if (activity == null) {
                        navController.goLogin()
                    } else {
                        // A cancelled prompt, an error and a request to use the device credential
                        // all return false here, and each leads to the login screen.
                        if (!awaitBiometric(activity)) {
                            navController.goLogin()
                        } else {
                            // Missing stored values become empty strings, so login still runs and
                            // its failure leads to login.
                            val email = container.credentialStore.email().orEmpty()
                            val pw = container.credentialStore.password().orEmpty()
                            container.authRepository.login(email, pw)
                                .onSuccess {
                                    // The onSuccess lambda cannot suspend, so me() runs in a new
                                    // coroutine. A failure of me() is ignored and the user still
                                    // goes home with myUserId at 0.
                                    scope.launch {
                                        container.authRepository.me().onSuccess { me -> myUserId.longValue = me.id }
                                        startBackgroundMessaging(context, notificationPermission)
                                        navController.goHome()
                                    }
                                }
                                .onFailure { navController.goLogin() }
                        }
                    }
                }
            }
        }

        composable(Routes.Register.route) {
            RegisterScreen(
                repository = container.authRepository,
                onRegistered = {
                    scope.launch {
                        // Same sequence as after login: fetch the user id if possible, start
                        // polling, then go home.
                        container.authRepository.me().onSuccess { me -> myUserId.longValue = me.id }
                        startBackgroundMessaging(context, notificationPermission)
                        navController.goHome()
                    }
                },
                onGoToLogin = { navController.navigate(Routes.Login.route) { popUpTo(Routes.Register.route) { inclusive = true } } },
            )
        }

        composable(Routes.Login.route) {
            LoginScreen(
                repository = container.authRepository,
                credentialStore = container.credentialStore,
                onAuthenticated = {
                    scope.launch {
                        container.authRepository.me().onSuccess { me -> myUserId.longValue = me.id }
                        startBackgroundMessaging(context, notificationPermission)
                        navController.goHome()
                    }
                },
                onGoToRegister = { navController.navigate(Routes.Register.route) { popUpTo(Routes.Login.route) { inclusive = true } } },
            )
        }

        // Logout resets the cached id and stops polling before the home route is removed from the
        // back stack.
        composable(Routes.Home.route) {
            HomeShell(
                auth = container.authRepository,
                chat = container.chatRepository,
                onOpenConversation = { convo ->
                    activeConversation.value = convo
                    navController.navigate(Routes.Chat.route)
                },
                onLogout = {
                    myUserId.longValue = 0L
                    stopBackgroundMessaging(context)
                    navController.navigate(Routes.Login.route) { popUpTo(Routes.Home.route) { inclusive = true } }
                },
            )
        }

        composable(Routes.Chat.route) {
            // This state lives in a plain remember, not rememberSaveable, so it is null when the
            // route is reached without a selection or after the activity is recreated.
            val convo = activeConversation.value
            if (convo == null) {
                // No conversation selected; go back to the list.
                LaunchedEffect(Unit) { navController.popBackStack() }
            } else {
                ChatScreen(
                    conversation = convo,
                    myUserId = myUserId.longValue,
                    repository = container.chatRepository,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}

// Schedules the periodic poll worker, starts the poll service and, on Android 13+,
// asks for the notification permission if it is not granted yet.
private fun startBackgroundMessaging(
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Both the periodic worker and the poll service are started, so messages are polled by two
    // mechanisms at once.
    MessagePollWorker.schedule(context)
    MessagePollService.start(context)
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, no request is made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // The launcher's callback is empty, so a denial changes nothing here. Polling keeps
        // running either way.
        if (!granted) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Undoes startBackgroundMessaging: the service is stopped, then the worker is cancelled.
 */
private fun stopBackgroundMessaging(context: Context) {
    MessagePollService.stop(context)
    MessagePollWorker.cancel(context)
}

private fun NavHostController.goHome() {
    // Unlike goLogin and goRegister, this passes destination id 0 to popUpTo rather than the
    // splash route.
    navigate(Routes.Home.route) { popUpTo(0) { inclusive = true } }
}
private fun NavHostController.goLogin() {
    // Pops splash inclusively so that Back from login leaves the app instead of returning to the
    // spinner.
    navigate(Routes.Login.route) { popUpTo(Routes.Splash.route) { inclusive = true } }
}
private fun NavHostController.goRegister() {
    navigate(Routes.Register.route) { popUpTo(Routes.Splash.route) { inclusive = true } }
}

/**
 * Turns BiometricHelper's callbacks into a single Boolean. The isActive checks keep a second
 * callback, or a callback after cancellation, from resuming the continuation again.
 */
private suspend fun awaitBiometric(activity: FragmentActivity): Boolean =
    suspendCancellableCoroutine { cont ->
        BiometricHelper.authenticate(
            activity = activity,
            onSuccess = { if (cont.isActive) cont.resume(true) },
            onError = { _ -> if (cont.isActive) cont.resume(false) },
            onFallbackUseCredential = { if (cont.isActive) cont.resume(false) },
        )
    }

private fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context? = this
    // Walks baseContext links until it finds a FragmentActivity. It returns null once it reaches a
    // context that is not a ContextWrapper.
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
