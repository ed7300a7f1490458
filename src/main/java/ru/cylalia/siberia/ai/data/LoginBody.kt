/*
 * Login request carrying phone and pin, with an optional cabinet kind.
 */
package ru.cylalia.siberia.ai.data

data class LoginBody(
    val phone: String,
    val pin: String,
    val cabinetKind: String? = null,
)
