package com.example.zunio.data.local

import android.content.Context

/** Email and password kept for the fingerprint login, only when the user asks to be remembered. */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("zunio_credentials", Context.MODE_PRIVATE)

    val isRemembered: Boolean get() = prefs.contains("email")

    fun email(): String? = prefs.getString("email", null)

    fun password(): String? = prefs.getString("password", null)

    fun remember(email: String, password: String) {
        prefs.edit().putString("email", email.trim()).putString("password", password).apply()
    }

    fun forget() {
        prefs.edit().clear().apply()
    }
}
