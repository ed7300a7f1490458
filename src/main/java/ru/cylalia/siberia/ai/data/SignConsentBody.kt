/*
 * Body for membershipSignSendCode, where phone ownership is confirmed by default.
 */
package ru.cylalia.siberia.ai.data

data class SignConsentBody(
    val phoneOwnershipConfirmed: Boolean = true,
)
