package ru.cylalia.siberia.ai.ui.screens

/** Описание шага анкеты. */
data class AnketaStepDef(
    val id: String,
    val apiKey: String = id,
    val agent: String,
    val label: String,
    val type: AnketaFieldType = AnketaFieldType.TEXT,
    val required: Boolean = true,
    val optional: Boolean = false,
    val placeholder: String = "",
    val defaultValue: String = "",
    val options: List<AnketaSelectOption> = emptyList(),
    val fileMime: String = "*/*",
    /** Видимость по ответам. */
    val showIf: ((Map<String, String>) -> Boolean)? = null,
    val statusAfterSign: String = "На проверке у админа",
    val doneBody: String = "После подтверждения откроется личный кабинет. Вход — по вашему PIN.",
)
