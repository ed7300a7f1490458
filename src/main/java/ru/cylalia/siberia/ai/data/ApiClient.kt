/*
 * Builds a Retrofit SvoApiService on an OkHttp client and offers helpers that wrap strings and
 * byte arrays as request bodies and multipart parts. In create, each request passes through the
 * header interceptor first and basic logging second, and JSON is converted with Gson. The part
 * helpers do not depend on create and can feed any multipart call.
 */
package ru.cylalia.siberia.ai.data

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun create(baseUrl: String, siteOrigin: String, credentials: AuthCredentials): SvoApiService {
        // Adds site headers and, when present, the bearer token and CSRF token to every request
        val authInterceptor = Interceptor { chain ->
            val token = credentials.token.orEmpty()
            // Token and CSRF are read from credentials as each request runs, not when the client
            // is built. A null value becomes empty, and the checks below then skip its header.
            val csrf = credentials.csrf.orEmpty()
            // header() replaces any same-named header the caller already set, so these values
            // always win.
            val builder = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Origin", siteOrigin)
                .header("Referer", "$siteOrigin/")
                .header("X-Siberia-Client", "ru.cylalia.siberia.ai")
            if (token.isNotEmpty()) {
                builder.header("Authorization", "Bearer $token")
            }
            if (csrf.isNotEmpty()) {
                builder.header("X-CSRF-Token", csrf)
            }
            chain.proceed(builder.build())
        }
        // BASIC level logs request and response lines and sizes, not headers or bodies.
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .build()
        // Retrofit rejects a base URL without a trailing slash, so one is appended: "…/api"
        // becomes "…/api/".
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SvoApiService::class.java)
    }

    fun textPart(value: String): RequestBody =
        value.toRequestBody("text/plain".toMediaType())

    fun formPart(name: String, value: String): MultipartBody.Part =
        MultipartBody.Part.createFormData(name, value)

    /**
     * toMediaType throws if mime is not a valid media type string.
     */
    fun filePart(name: String, fileName: String, bytes: ByteArray, mime: String): MultipartBody.Part =
        MultipartBody.Part.createFormData(name, fileName, bytes.toRequestBody(mime.toMediaType()))
}
