/*
 * Keeps a CSRF token in memory. It fills the token from the session first and from the API
 * otherwise, and passes each non-blank value found to the given credentials.
 */
package ru.cylalia.siberia.ai.data

class CsrfStore {
    @Volatile var token: String = ""

    suspend fun ensure(api: SvoApiService, session: SessionManager, credentials: AuthCredentials? = null) {
        if (token.isNotBlank()) {
            credentials?.updateCsrf(token)
            return
        }
        val s = session.csrf().orEmpty()
        if (s.isNotBlank()) {
            token = s
            credentials?.updateCsrf(token)
        } else {
            refresh(api, session, credentials)
        }
    }

    suspend fun refresh(api: SvoApiService, session: SessionManager, credentials: AuthCredentials? = null) {
        val r = api.csrf()
        // Only a blank response leaves the token empty, and then it is neither saved to the
        // session nor passed on.
        token = r.csrfToken ?: r.token ?: ""
        if (token.isBlank()) return
        session.setCsrf(token)
        credentials?.updateCsrf(token)
    }
}
