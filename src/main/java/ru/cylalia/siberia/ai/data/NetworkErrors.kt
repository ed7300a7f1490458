/*
 * Turns a failed request into text for the user. Retrofit HTTP errors are matched by status code,
 * and for 403 and other codes also by text in the error body. Anything else falls back to the
 * exception message, unless that message mentions HTTP. The top-level function only forwards to
 * the extension, so both give the same text.
 */
package ru.cylalia.siberia.ai.data

import retrofit2.HttpException

/** The same message, for callers that pass the error as an argument. */
@JvmName("userMessageOf")
fun userMessage(e: Throwable, default: String): String = e.userMessage(default)

/**
 * Человекочитаемое сообщение вместо «HTTP 429» / сырого JSON ошибок.
 */
fun Throwable.userMessage(default: String = "Не удалось выполнить запрос. Проверьте интернет и повторите."): String {
    if (this is HttpException) {
        // The body is read once and kept for every check below, since an OkHttp body can be
        // consumed only once; with no response or body it is empty.
        val body = response()?.errorBody()?.string().orEmpty()
        when (code()) {
            401 -> return "Сессия истекла. Вернитесь назад и войдите по PIN, затем продолжите анкету."
            403 -> return when {
                body.contains("CSRF", ignoreCase = true) || body.contains("csrf", ignoreCase = true) ->
                    "Ошибка безопасности. Подождите секунду и нажмите ещё раз."
                body.contains("origin", ignoreCase = true) ->
                    "Запрос отклонён сервером. Обновите приложение."
                else -> "Доступ запрещён. Повторите попытку."
            }
            404 -> return "Сервис недоступен. Проверьте обновление на сервере."
            429 -> return "Слишком много запросов. Подождите минуту."
            in 500..599 -> return "Сервер временно недоступен. Попробуйте позже."
            else -> {
                // Takes the first JSON "detail" string, e.g. {"detail":"Нет мест"} gives Нет мест;
                // a value containing a quote is cut short or not matched.
                val detail = Regex(""""detail"\s*:\s*"([^"]+)"""").find(body)?.groupValues?.getOrNull(1)
                if (!detail.isNullOrBlank()) {
                    return if (detail.contains("авторизац", ignoreCase = true)) {
                        "Сессия истекла. Вернитесь назад и войдите по PIN, затем продолжите анкету."
                    } else {
                        detail
                    }
                }
                // Without a readable detail, fall back to the exception message below.
            }
        }
    }
    val msg = message.orEmpty()
    return when {
        // Raw status text such as "HTTP 418 " is swapped for the default.
        msg.contains("HTTP", ignoreCase = true) -> default
        msg.isNotBlank() -> msg
        else -> default
    }
}
