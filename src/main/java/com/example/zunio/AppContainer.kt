/*
 * Builds the app's shared objects once: the two preference stores, an HTTP client that adds a JSON
 * Accept header and the bearer token to each request, the Retrofit API over that client, and the
 * two repositories that use the API. The interceptor reads the token on every request, so a token
 * saved to TokenStore after login is sent from the next call on without rebuilding anything.
 */
package com.example.zunio

import android.content.Context
import com.example.zunio.data.api.ZunioApi
import com.example.zunio.data.local.CredentialStore
import com.example.zunio.data.local.TokenStore
import com.example.zunio.data.repository.AuthRepository
import com.example.zunio.data.repository.ChatRepository
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The server's base URL; the system property zunio.api points the app at another server. */
val defaultBaseUrl: String get() = System.getProperty("zunio.api") ?: "http://127.0.0.1:8000/api/"

class AppContainer(context: Context, baseUrl: String = defaultBaseUrl, http: OkHttpClient = OkHttpClient()) {
    private val appContext = context.applicationContext
    val tokenStore = TokenStore(appContext)
    val credentialStore = CredentialStore(appContext)

    private val client = http.newBuilder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder().header("Accept", "application/json")
            // A missing or blank token sends the request without an Authorization header.
            tokenStore.token()?.takeIf { it.isNotBlank() }?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }
        .build()

    private val api: ZunioApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ZunioApi::class.java)

    val authRepository = AuthRepository(api, tokenStore, appContext)
    val chatRepository = ChatRepository(api, appContext)
}
