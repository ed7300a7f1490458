/*
 * Carries a CSRF value under either of two keys, csrfToken or token, both nullable.
 */
package ru.cylalia.siberia.ai.data

data class CsrfResponse(
    val csrfToken: String? = null,
    val token: String? = null,
)
