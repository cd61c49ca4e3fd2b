package com.example.zunio.data.local

import android.content.Context

/** The session: the bearer token and the signed-in user's JSON, kept in SharedPreferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("zunio_session", Context.MODE_PRIVATE)

    fun saveAuth(token: String, userJson: String) {
        prefs.edit().putString("token", token).putString("user", userJson).apply()
    }

    fun token(): String? = prefs.getString("token", null)

    fun clear() {
        prefs.edit().clear().apply()
    }
}
