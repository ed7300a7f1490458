/*
 * Result of a PIN request; ok defaults to true, devPin and message to null.
 */
package ru.cylalia.siberia.ai.data

data class AuthPinResponse(
    val ok: Boolean = true,
    val devPin: String? = null,
    val message: String? = null,
)
