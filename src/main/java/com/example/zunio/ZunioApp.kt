/*
 * Builds the AppContainer in onCreate and supplies WorkManager's default configuration; container
 * is lateinit, so reading it before onCreate throws.
 */
package com.example.zunio

import android.app.Application
import androidx.work.Configuration

class ZunioApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    // WorkManager starts on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
