/*
 * Request body pairing a push token with a platform, defaulting to android.
 */
package ru.cylalia.siberia.ai.data

data class DeviceRegisterBody(
    val fcmToken: String,
    val platform: String = "android",
)
