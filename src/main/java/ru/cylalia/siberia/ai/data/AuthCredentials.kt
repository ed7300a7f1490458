/*
 * Holds the session token and CSRF value in volatile fields, so each thread reads the latest
 * write.
 */
package ru.cylalia.siberia.ai.data

class AuthCredentials {
    @Volatile var token: String? = null
    @Volatile var csrf: String? = null

    fun updateToken(value: String?) {
        // Trims the input; null or blank input leaves null, so "  " clears the token.
        token = value?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun updateCsrf(value: String?) {
        csrf = value?.trim()?.takeIf { it.isNotEmpty() }
    }
}
