/*
 * Wraps the androidx BiometricPrompt for strong biometrics. canAuthenticate reports whether such
 * authentication is available right now. authenticate shows the prompt and turns its callback into
 * three plain callbacks.
 */
package com.example.zunio.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {
    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** The prompt's negative button ("use the password") calls onFallbackUseCredential. */
    fun authenticate(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onFallbackUseCredential: () -> Unit,
    ) {
        // A rejected fingerprint is not handled here, so the prompt stays up; only success or an
        // error reaches the callers.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Pressing the negative button arrives as an error with ERROR_NEGATIVE_BUTTON; it
                // is split off so callers can tell it apart from other errors.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) onFallbackUseCredential() else onError(errString.toString())
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Autentificare Zunio")
            .setSubtitle("Folosește amprenta pentru a intra în cont")
            .setNegativeButtonText("Folosește parola")
            .setAllowedAuthenticators(BIOMETRIC_STRONG)
            .build()
        // Callbacks run on the activity's main executor, so they may change UI state.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
