package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.runtime.MutableState

// Accessors for the screens' remembered state holders, shared by the auth and questionnaire screens.
internal fun isBusy(busy: MutableState<Boolean>) = busy.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }
