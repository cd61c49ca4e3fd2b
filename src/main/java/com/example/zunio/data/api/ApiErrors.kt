package com.example.zunio.data.api

object ApiErrors {
    /**
     * A known error code becomes a sentence for the user; any other code keeps the server's text.
     * Validation errors keep the server's field message, which says what to fix.
     */
    fun friendlyMessage(raw: String, code: String?): String = when (code) {
        "invalid_credentials" -> "Email sau parolă greșită."
        "unauthenticated" -> "Sesiunea a expirat. Autentifică-te din nou."
        "forbidden" -> "Nu ai voie să faci această acțiune."
        "not_found" -> "Nu am găsit ce ai cerut."
        "already_verified" -> "Emailul este deja verificat."
        "conversation_pending" -> "Conversația așteaptă să fie acceptată."
        "conversation_rejected" -> "Conversația a fost refuzată."
        "conversation_not_pending" -> "Cererea a primit deja un răspuns."
        else -> raw
    }
}
