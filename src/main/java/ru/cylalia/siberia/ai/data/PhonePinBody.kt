/*
 * Request body pairing a phone with its PIN, plus optional userType and cabinetKind.
 */
package ru.cylalia.siberia.ai.data

data class PhonePinBody(
    val phone: String,
    val pin: String,
    val userType: String? = null,
    val cabinetKind: String? = null,
)
