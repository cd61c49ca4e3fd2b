/*
 * Runs checkNewMessages in a loop on the IO dispatcher, pausing POLL_MILLIS between rounds, from
 * the first start command until the service is destroyed. Repeated start calls reuse the running
 * loop, and stop ends it through onDestroy, which cancels the scope.
 */
package com.example.zunio.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Checks for new messages every few seconds while the app runs. */
class MessagePollService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only one loop runs: a later start command finds the loop active and launches nothing.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    // A failed check is caught, so the loop keeps polling.
                    runCatching { checkNewMessages(this@MessagePollService) }
                    delay(POLL_MILLIS)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val POLL_MILLIS = 5_000L

        fun start(context: Context) {
            context.startService(Intent(context, MessagePollService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MessagePollService::class.java))
        }
    }
}
