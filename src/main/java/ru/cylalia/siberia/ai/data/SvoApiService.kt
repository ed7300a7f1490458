/*
 * Declares the backend HTTP endpoints as Retrofit suspend functions: health and CSRF checks, AI
 * chat, phone and PIN login, PIN recovery, multipart membership and help-cabinet completion,
 * session, address suggestions, applications, device registration and notifications. Paths are
 * relative, so they resolve against the Retrofit base URL. A suspend call returns the converted
 * body on a 2xx status and throws HttpException otherwise.
 */
package ru.cylalia.siberia.ai.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface SvoApiService {
    /** Проверка доступности API. */
    @GET("api/health")
    suspend fun health(): OkResponse

    /**
     * Posts an AiChatRequest; the reply is decoded into AiChatResponse.
     */
    @POST("api/ai/chat")
    suspend fun aiChat(@Body body: AiChatRequest): AiChatResponse

    /** Получение CSRF-токена. */
    @GET("api/security/csrf")
    suspend fun csrf(): CsrfResponse

    // --- Вход по телефон + PIN ---

    @POST("api/auth/send-pin")
    suspend fun sendPin(@Body body: PhoneBody): AuthPinResponse

    /**
     * Unlike set-pin and login, this returns OkResponse rather than LoginResponse.
     */
    @POST("api/auth/verify-pin")
    suspend fun verifyPin(@Body body: PhonePinBody): OkResponse

    /**
     * Takes the same PhonePinBody as verify-pin but returns a LoginResponse.
     */
    @POST("api/auth/set-pin")
    suspend fun setPin(@Body body: PhonePinBody): LoginResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginBody): LoginResponse

    // --- Восстановление PIN ---

    @POST("api/auth/recovery/send-code")
    suspend fun recoverySendCode(@Body body: PhoneBody): AuthPinResponse

    /**
     * The needCabinetChoice and cabinets fields of the reply tell whether a cabinet choice is
     * still pending.
     */
    @POST("api/auth/recovery/verify-code")
    suspend fun recoveryVerifyCode(@Body body: PhonePinBody): RecoveryVerifyResponse

    /**
     * Takes the same PhonePinBody shape as recoveryVerifyCode; the reply is a LoginResponse.
     */
    @POST("api/auth/recovery/reset-pin")
    suspend fun recoveryResetPin(@Body body: PhonePinBody): LoginResponse

    /**
     * The caller builds every part, including field names and files, because the list annotation
     * names none.
     */
    @Multipart
    @POST("api/membership/complete")
    suspend fun membershipComplete(
        @Part parts: List<MultipartBody.Part>,
    ): LoginResponse

    /**
     * Same multipart list contract as membershipComplete, sent to the help-cabinet path.
     */
    @Multipart
    @POST("api/help-cabinet/complete")
    suspend fun helpCabinetComplete(
        @Part parts: List<MultipartBody.Part>,
    ): LoginResponse

    /**
     * Multipart list as above, returning LoginResponse like the other completion calls.
     */
    @Multipart
    @POST("api/membership/sign/complete")
    suspend fun membershipSignComplete(
        @Part parts: List<MultipartBody.Part>,
    ): LoginResponse

    /**
     * Returns AuthPinResponse, the same type that sendPin returns.
     */
    @POST("api/membership/sign/send-code")
    suspend fun membershipSignSendCode(@Body body: SignConsentBody): AuthPinResponse

    // --- Сессия участника ---

    @GET("api/auth/me")
    suspend fun me(): MeResponse

    @Streaming
    @GET("api/membership/profile-photo")
    suspend fun profilePhoto(): ResponseBody

    @POST("api/auth/logout")
    suspend fun logout(): OkResponse

    // --- Подсказки адреса ---

    @POST("api/suggest")
    suspend fun suggest(@Body body: SuggestRequest): SuggestResponse

    // --- Заявки ---

    @Multipart
    @POST("api/applications")
    suspend fun createApplication(
        @Part("type") type: RequestBody,
        @Part("contactName") contactName: RequestBody,
        @Part("contactPhone") contactPhone: RequestBody,
        @Part("contactEmail") contactEmail: RequestBody,
        @Part("region") region: RequestBody,
        @Part("description") description: RequestBody,
        @Part("source") source: RequestBody,
    ): ApplicationCreateResponse

    /**
     * Takes no parameters; createApplication above sends each field as a text part named in its
     * annotation.
     */
    @GET("api/applications/mine")
    suspend fun myApplications(): ApplicationsResponse

    // --- Пуши участника ---

    @POST("api/member/devices/register")
    suspend fun registerDevice(@Body body: DeviceRegisterBody): OkResponse

    // --- Уведомления участника ---

    @GET("api/member/notifications")
    suspend fun notifications(
        @Query("unreadOnly") unreadOnly: Boolean = false,
        @Query("limit") limit: Int = 80,
    ): NotificationsResponse

    /**
     * Returns only UnreadCountResponse, whose count defaults to zero.
     */
    @GET("api/member/notifications/unread-count")
    suspend fun notificationsUnreadCount(): UnreadCountResponse

    /**
     * The id fills the path segment and is URL-encoded by Retrofit.
     */
    @PATCH("api/member/notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") id: String): OkResponse

    /**
     * Takes no body and returns OkResponse.
     */
    @POST("api/member/notifications/read-all")
    suspend fun markAllNotificationsRead(): OkResponse
}
