package ru.cylalia.siberia.ai.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import ru.cylalia.siberia.ai.BuildConfig
import ru.cylalia.siberia.ai.StandIn

/** The API client's headers against the portal stand-in, and userMessage's branches. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    @get:Rule val standIn = StandIn()

    @Test fun bearerAndCsrfOnlyWhenPresent() = runBlocking {
        val creds = AuthCredentials()
        // The credentials object is shared with the client, so changes to it affect the next
        // request without rebuilding.
        val api = ApiClient.create(BuildConfig.API_BASE_URL, BuildConfig.SITE_ORIGIN, creds)
        api.health()
        val h = standIn.portal.lastHeaders
        // Origin is the site origin, and Referer is the same origin with a trailing slash.
        assertEquals(BuildConfig.SITE_ORIGIN to "${BuildConfig.SITE_ORIGIN}/", h["Origin"] to h["Referer"])
        assertFalse("Authorization" in h || "X-CSRF-Token" in h)
        // The token " t1 " is sent trimmed, as "Bearer t1".
        creds.updateToken(" t1 "); creds.updateCsrf("c1")
        api.health()
        assertEquals("Bearer t1" to "c1", standIn.portal.lastHeaders.let { it["Authorization"] to it["X-CSRF-Token"] })
        // A blank token and an empty CSRF value drop both headers rather than send them empty.
        creds.updateToken(" "); creds.updateCsrf("")
        api.health()
        assertFalse(standIn.portal.lastHeaders.let { "Authorization" in it || "X-CSRF-Token" in it })
    }

    private fun http(code: Int, body: String = "") = HttpException(Response.error<Any>(code, body.toResponseBody()))

    @Test fun userMessageByStatus() {
        // The stand-in's own reply to a change without a CSRF token.
        val csrf = runCatching { runBlocking { ApiClient.create(BuildConfig.API_BASE_URL, BuildConfig.SITE_ORIGIN, AuthCredentials()).logout() } }
        val cases = listOf(
            csrf.exceptionOrNull()!! to "Ошибка безопасности",
            http(401) to "Сессия истекла",
            http(403, "bad origin") to "Запрос отклонён",
            http(403) to "Доступ запрещён",
            http(404) to "Сервис недоступен",
            http(429) to "Слишком много запросов",
            http(503) to "Сервер временно недоступен",
            http(400, """{"detail":"Неверный код из SMS"}""") to "Неверный код из SMS",
            http(400, """{"detail":"Требуется авторизация"}""") to "Сессия истекла",
            http(418, "{}") to "D", // a raw "HTTP 418" message gives way to the default
            IOException("timeout") to "timeout",
            RuntimeException() to "D",
        )
        // Only a prefix of each message is compared, so text after the expected start is allowed.
        for ((e, expected) in cases) assertEquals(expected, userMessage(e, "D").take(expected.length))
    }
}
