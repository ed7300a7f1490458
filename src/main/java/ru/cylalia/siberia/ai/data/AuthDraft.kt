/*
 * Immutable state of an auth step: phone in two forms, SMS entries, PIN and hint.
 */
package ru.cylalia.siberia.ai.data

data class AuthDraft(
    val kind: String,
    val step: Int,
    val phoneLocal: String,
    val phoneE164: String,
    val sms: List<String>,
    val pin: String,
    val hint: String,
)
