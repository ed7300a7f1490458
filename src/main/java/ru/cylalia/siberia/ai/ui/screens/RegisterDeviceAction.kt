/*
 * Wraps the given string in a DeviceRegisterBody and sends it in a coroutine launched in the
 * supplied scope, so invoke returns before the request ends.
 */
package ru.cylalia.siberia.ai.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.DeviceRegisterBody
import ru.cylalia.siberia.ai.data.SvoApiService

internal class RegisterDeviceAction(
    private val scope: CoroutineScope,
    private val api: SvoApiService,
) : (String) -> Unit {

    override fun invoke(t: String) {
        // Ошибка регистрации устройства игнорируется
        scope.launch { try { api.registerDevice(DeviceRegisterBody(t)) } catch (e: Exception) { } }
    }
}
