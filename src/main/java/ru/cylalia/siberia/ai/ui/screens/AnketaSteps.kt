/*
 * Defines the question flows of a multi-step questionnaire for three kinds of applicant, each as
 * an ordered list of AnketaStepDef values. Each step may carry a showIf predicate over the answers
 * map; visibleSteps applies those predicates to the list chosen by stepsForKind. The result is the
 * sequence shown for the current answers. subtitle and needsSignAfterSubmit map the same kind
 * strings to a header text and a signing flag. The lists are rebuilt on every call, so callers can
 * re-run visibleSteps after each answer and get the steps that now apply.
 */
package ru.cylalia.siberia.ai.ui.screens

/**
 * Stateless apart from the predicate vals at the bottom. Those are ordinary object properties, set
 * up when the object initializes, so the step builders above can use them.
 */
object AnketaSteps {
    /**
     * Used as the fourth argument of the "agree" CHECKBOX step in all three lists, so one edit
     * changes the consent wording everywhere.
     */
    const val PRIVACY_CONSENT_TEXT =
        "Я даю согласие на обработку своих персональных данных компанией «Пример» (ОГРН: 0000000000000, ИНН: 0000000000, 000000, г. Образцовск, ул. Примерная, д. 1) в соответствии с Политикой конфиденциальности на условиях и в целях, указанных в ней."

    /**
     * This string occurs verbatim inside PRIVACY_CONSENT_TEXT. Any code that searches the consent
     * text for it finds nothing if either string is edited without the other.
     */
    const val PRIVACY_LINK_LABEL = "Политикой конфиденциальности"

    /**
     * The list order is the step order. In every step the first two arguments are equal except the
     * photo step ("photo" versus "profilePhoto"), so code keyed on one of them cannot swap in the
     * other for that step.
     */
    fun fighterSteps(): List<AnketaStepDef> {
        // 24 steps in total. With an empty answers map, vbdSeries, vbdNumber, spouseName and
        // passportGosuslugi are hidden, leaving 20. With vbdHas="yes", maritalStatus="married" and
        // passportDocMode="gosuslugi", only passportSpread and passportRegistration are hidden,
        // leaving 22. The education and maritalStatus option lists mark one entry with pressed =
        // true. For education, that is not the first entry, which has the empty value "".
        return listOf(
            AnketaStepDef("fullName", "fullName", "Фамилия, имя и отчество — как в паспорте.", "Ф.И.О.", placeholder = "Иванов Иван Иванович"),
            AnketaStepDef("callSign", "callSign", "Позывной? Можно пропустить.", "Позывной", placeholder = "Сибиряк", optional = true),
            AnketaStepDef("birthDate", "birthDate", "Дата рождения.", "Дата рождения", type = AnketaFieldType.DATE),
            AnketaStepDef(
                "gender",
                "gender",
                "Пол.",
                "Пол",
                type = AnketaFieldType.SEGMENT,
                options = listOf(AnketaSelectOption("male", "Мужской"), AnketaSelectOption("female", "Женский")),
            ),
            AnketaStepDef("birthPlace", "birthPlace", "Место рождения.", "Место рождения", placeholder = "г. Красноярск"),
            AnketaStepDef("citizenship", "citizenship", "Гражданство.", "Гражданство", defaultValue = "Российская Федерация"),
            AnketaStepDef("passportSeries", "passportSeries", "Паспорт: серия.", "Паспорт: серия", placeholder = "0000"),
            AnketaStepDef("passportNumber", "passportNumber", "Паспорт: номер.", "Паспорт: номер", placeholder = "000000"),
            AnketaStepDef("passportIssued", "passportIssued", "Кем и когда выдан паспорт? Можно пропустить.", "Паспорт: кем и когда выдан", type = AnketaFieldType.TEXTAREA, optional = true),
            AnketaStepDef(
                "vbdHas",
                "vbdHas",
                "Есть удостоверение ВБД?",
                "Удостоверение ВБД",
                type = AnketaFieldType.SELECT,
                options = listOf(AnketaSelectOption("no", "Нет", pressed = true), AnketaSelectOption("yes", "Есть")),
            ),
            AnketaStepDef("vbdSeries", "vbdSeries", "Серия удостоверения ВБД.", "ВБД: серия", showIf = yes("vbdHas")),
            AnketaStepDef("vbdNumber", "vbdNumber", "Номер удостоверения ВБД.", "ВБД: номер", showIf = yes("vbdHas")),
            AnketaStepDef("address", "address", "Адрес регистрации.", "Адрес регистрации", type = AnketaFieldType.TEXTAREA),
            AnketaStepDef(
                "education",
                "education",
                "Образование.",
                "Образование",
                type = AnketaFieldType.SELECT,
                options = listOf(
                    AnketaSelectOption("", "Выберите..."),
                    AnketaSelectOption("college", "среднее профессиональное", pressed = true),
                    AnketaSelectOption("higher", "высшее профессиональное"),
                ),
            ),
            AnketaStepDef(
                "maritalStatus",
                "maritalStatus",
                "Семейное положение.",
                "Семейное положение",
                type = AnketaFieldType.SELECT,
                options = listOf(
                    AnketaSelectOption("single", "Холост / не замужем", pressed = true),
                    AnketaSelectOption("married", "Женат / замужем"),
                ),
            ),
            AnketaStepDef("spouseName", "spouseName", "Ф.И.О. супруга/супруги.", "Ф.И.О. супруга/супруги", showIf = married),
            AnketaStepDef("photo", "profilePhoto", "Загрузите фото для анкеты.", "Фото", type = AnketaFieldType.FILE, fileMime = "image/*"),
            AnketaStepDef(
                "passportDocMode",
                "passportDocMode",
                "Способ подтверждения паспорта.",
                "Способ подтверждения паспорта",
                type = AnketaFieldType.SELECT,
                options = listOf(
                    AnketaSelectOption("scan", "Скан/фото (разворот + регистрация)", pressed = true),
                    AnketaSelectOption("gosuslugi", "Скриншот из Госуслуг"),
                ),
            ),
            AnketaStepDef("passportSpread", "passportSpread", "Разворот паспорта с фото.", "Паспорт: разворот с фото", type = AnketaFieldType.FILE, showIf = passportScan),
            AnketaStepDef("passportRegistration", "passportRegistration", "Страница регистрации.", "Паспорт: страница регистрации", type = AnketaFieldType.FILE, showIf = passportScan),
            AnketaStepDef("passportGosuslugi", "passportGosuslugi", "Скриншот паспорта из Госуслуг.", "Скриншот из Госуслуг", type = AnketaFieldType.FILE, showIf = passportGos),
            AnketaStepDef("agree", "agree", "Согласие на обработку персональных данных.", PRIVACY_CONSENT_TEXT, type = AnketaFieldType.CHECKBOX),
            AnketaStepDef("sign", "sign", "Подпишите анкету через SMS (ПЭП).", "Документы к подписи", type = AnketaFieldType.DOCS_SIGN),
            AnketaStepDef("done", "done", "Готово.", "На проверке", type = AnketaFieldType.DONE),
        )
    }

    /**
     * 28 steps in total. deathDate is the only conditional step: it is shown only when category is
     * exactly "family_fallen". Most of the later steps are optional. The list ends with agree, a
     * DOCS_SIGN step and a DONE step carrying statusAfterSign and doneBody.
     */
    fun relativeSteps(): List<AnketaStepDef> = listOf(
        AnketaStepDef(
            "category",
            "category",
            "Кем вы являетесь?",
            "Кем вы являетесь",
            type = AnketaFieldType.SELECT,
            options = listOf(
                AnketaSelectOption("family_veteran", "Член семьи ветерана боевых действий", pressed = true),
                AnketaSelectOption("family_fallen", "Член семьи погибшего ветерана"),
            ),
        ),
        AnketaStepDef("relation", "relation", "Кем приходится участнику?", "Кем приходится", placeholder = "супруга, сын, мать…"),
        AnketaStepDef("fullName", "fullName", "Ваше Ф.И.О.", "Ф.И.О.", placeholder = "Иванова Мария Ивановна"),
        AnketaStepDef("birthDate", "birthDate", "Дата рождения.", "Дата рождения", type = AnketaFieldType.DATE),
        AnketaStepDef(
            "gender",
            "gender",
            "Пол.",
            "Пол",
            type = AnketaFieldType.SEGMENT,
            options = listOf(AnketaSelectOption("female", "Женский"), AnketaSelectOption("male", "Мужской")),
        ),
        AnketaStepDef("birthPlace", "birthPlace", "Место рождения? Можно пропустить.", "Место рождения", optional = true),
        AnketaStepDef("citizenship", "citizenship", "Гражданство.", "Гражданство", defaultValue = "РФ"),
        AnketaStepDef("passportSeries", "passportSeries", "Паспорт: серия.", "Паспорт: серия", placeholder = "0000"),
        AnketaStepDef("passportNumber", "passportNumber", "Паспорт: номер.", "Паспорт: номер", placeholder = "000000"),
        AnketaStepDef("passportIssued", "passportIssued", "Кем и когда выдан? Можно пропустить.", "Кем и когда выдан", optional = true),
        AnketaStepDef("passportDeptCode", "passportDeptCode", "Код подразделения? Можно пропустить.", "Код подразделения", placeholder = "000-000", optional = true),
        AnketaStepDef("email", "email", "Email? Можно пропустить.", "Email", placeholder = "mail@example.com", optional = true),
        AnketaStepDef(
            "region",
            "region",
            "Регион.",
            "Регион",
            type = AnketaFieldType.SELECT,
            options = listOf(
                AnketaSelectOption("Красноярский край", "Красноярский край", pressed = true),
                AnketaSelectOption("Москва", "Москва"),
                AnketaSelectOption("Санкт-Петербург", "Санкт-Петербург"),
                AnketaSelectOption("Другой регион", "Другой регион"),
            ),
        ),
        AnketaStepDef("address", "address", "Адрес регистрации.", "Адрес регистрации", type = AnketaFieldType.TEXTAREA),
        AnketaStepDef("addressActual", "addressActual", "Фактический адрес? Если совпадает — пропустите.", "Фактический адрес", type = AnketaFieldType.TEXTAREA, optional = true),
        AnketaStepDef("combatPeriods", "combatPeriods", "Период(ы) участия родственника в боевых действиях.", "Период участия", placeholder = "2022–2024", optional = true),
        AnketaStepDef("combatTerritory", "combatTerritory", "Территория(и) участия.", "Территория", optional = true),
        AnketaStepDef("relativeMilitaryUnit", "relativeMilitaryUnit", "Воинское формирование (часть, подразделение).", "Формирование", optional = true),
        AnketaStepDef(
            "relativeCombatStatus",
            "relativeCombatStatus",
            "Статус родственника.",
            "Статус",
            type = AnketaFieldType.SELECT,
            optional = true,
            options = listOf(
                AnketaSelectOption("", "Выберите..."),
                AnketaSelectOption("БП", "БП"),
                AnketaSelectOption("СОЧ", "СОЧ"),
                AnketaSelectOption("ДЕЙСТВУЮЩИЙ", "ДЕЙСТВУЮЩИЙ", pressed = true),
                AnketaSelectOption("ДЕМОБИЛИЗОВАН", "ДЕМОБИЛИЗОВАН"),
            ),
        ),
        AnketaStepDef("bpDate", "bpDate", "Дата БП (если известна). Можно пропустить.", "Дата БП", optional = true),
        AnketaStepDef("deathDate", "deathDate", "Дата гибели (если известна).", "Дата гибели", optional = true, showIf = fallen),
        AnketaStepDef("nearestRelatives", "nearestRelatives", "Ближайшие родственники (ФИО, телефон).", "Ближайшие родственники", type = AnketaFieldType.TEXTAREA, optional = true),
        AnketaStepDef("disability", "disability", "Наличие инвалидности?", "Инвалидность", placeholder = "нет / группа, причина", optional = true),
        AnketaStepDef("socialSupportNeed", "socialSupportNeed", "Нуждаемость в социальной поддержке?", "Соцподдержка", optional = true, type = AnketaFieldType.TEXTAREA),
        AnketaStepDef(
            "eventsReady",
            "eventsReady",
            "Готовность участвовать в мероприятиях?",
            "Мероприятия",
            type = AnketaFieldType.SEGMENT,
            optional = true,
            options = listOf(AnketaSelectOption("yes", "Да"), AnketaSelectOption("no", "Нет")),
        ),
        AnketaStepDef("agree", "agree", "Согласие на обработку персональных данных.", PRIVACY_CONSENT_TEXT, type = AnketaFieldType.CHECKBOX),
        AnketaStepDef("sign", "sign", "Подпишите 3 PDF через SMS (ПЭП). Код придёт на ваш номер.", "Документы к подписи", type = AnketaFieldType.DOCS_SIGN),
        AnketaStepDef("done", "done", "Готово.", "На проверке", type = AnketaFieldType.DONE, statusAfterSign = "На проверке у админа", doneBody = "После подтверждения откроется кабинет родственника. Вход в приложение — по вашему PIN."),
    )

    /**
     * 11 steps with no showIf, so visibleSteps returns all of them in this order whatever the
     * answers are. There is no DOCS_SIGN step, which matches needsSignAfterSubmit returning false
     * for "supporter". The keys "profession" and "socialSupportNeed" hold the help direction and
     * the free-text "about yourself" answers here.
     */
    fun supporterSteps(): List<AnketaStepDef> = listOf(
        AnketaStepDef("fullName", "fullName", "Как вас зовут?", "Ф.И.О.", placeholder = "Петров Пётр Петрович"),
        AnketaStepDef("birthDate", "birthDate", "Дата рождения.", "Дата рождения", type = AnketaFieldType.DATE),
        AnketaStepDef(
            "gender",
            "gender",
            "Пол.",
            "Пол",
            type = AnketaFieldType.SEGMENT,
            options = listOf(AnketaSelectOption("male", "Мужской"), AnketaSelectOption("female", "Женский")),
        ),
        AnketaStepDef("city", "city", "Город / населённый пункт.", "Город", placeholder = "Красноярск"),
        AnketaStepDef(
            "region",
            "region",
            "Регион.",
            "Регион",
            type = AnketaFieldType.SELECT,
            options = listOf(
                AnketaSelectOption("Красноярский край", "Красноярский край", pressed = true),
                AnketaSelectOption("Другой регион", "Другой регион"),
            ),
        ),
        AnketaStepDef("email", "email", "Email? Можно пропустить.", "Email", optional = true),
        AnketaStepDef(
            "profession",
            "profession",
            "Чем хотите помочь?",
            "Направление",
            type = AnketaFieldType.SELECT,
            options = listOf(
                AnketaSelectOption("events", "Мероприятия", pressed = true),
                AnketaSelectOption("museum", "Музей СВО"),
                AnketaSelectOption("humanitarian", "Гуманитарные сборы"),
                AnketaSelectOption("other", "Другое"),
            ),
        ),
        AnketaStepDef("socialSupportNeed", "socialSupportNeed", "О себе / навыки? Можно пропустить.", "О себе", type = AnketaFieldType.TEXTAREA, optional = true),
        AnketaStepDef(
            "eventsReady",
            "eventsReady",
            "Готовы участвовать в мероприятиях?",
            "Мероприятия",
            type = AnketaFieldType.SEGMENT,
            options = listOf(AnketaSelectOption("yes", "Да"), AnketaSelectOption("no", "Пока нет")),
        ),
        AnketaStepDef("agree", "agree", "Согласие на обработку персональных данных.", PRIVACY_CONSENT_TEXT, type = AnketaFieldType.CHECKBOX),
        AnketaStepDef("done", "done", "Готово.", "Кабинет открыт", type = AnketaFieldType.DONE, statusAfterSign = "Кабинет открыт", doneBody = "Анкета сохранена. Входите в приложение по PIN — кабинет волонтёра доступен сразу."),
    )

    /**
     * Only "fighter" and "supporter" are matched. Every other string, including "relative", "" and
     * a typo, gets the relative list. For example, "veteran" yields the 28 relative steps.
     */
    fun stepsForKind(kind: String) = when (kind) {
        "fighter" -> fighterSteps()
        "supporter" -> supporterSteps()
        else -> relativeSteps()
    }

    /**
     * Keeps a step when it has no predicate or when its predicate returns true for the current
     * answers, and preserves list order. Predicates compare exact strings, so an absent key reads
     * as null. Each predicate in this object tests a single key, so changing one answer only
     * affects the steps that depend on that key.
     */
    fun visibleSteps(kind: String, answers: Map<String, String>): List<AnketaStepDef> =
        stepsForKind(kind).filter { it.showIf == null || it.showIf.invoke(answers) }

    /**
     * The fallback differs from stepsForKind. An unknown kind gets the generic "Анкета" header,
     * but stepsForKind still gives it the relative steps.
     */
    fun subtitle(kind: String): String = when (kind) {
        "fighter" -> "Ветеран · анкета"
        "relative" -> "Родственник · анкета"
        "supporter" -> "Сторонник · анкета"
        else -> "Анкета"
    }

    /**
     * True only for "fighter" and "relative", the two kinds whose lists contain a DOCS_SIGN step.
     * An unknown kind returns false here, even though stepsForKind gives it the relative list,
     * which has a sign step.
     */
    fun needsSignAfterSubmit(kind: String): Boolean =
        kind == "fighter" || kind == "relative"

    /**
     * Controls spouseName. The step appears only when maritalStatus equals "married" exactly;
     * "single" or a missing answer hides it.
     */
    private val married: (Map<String, String>) -> Boolean = { it["maritalStatus"] == "married" }

    /**
     * This is a negative test, so a missing passportDocMode counts as scan. With an empty map,
     * passportSpread and passportRegistration are visible before any choice is stored.
     */
    private val passportScan: (Map<String, String>) -> Boolean = { it["passportDocMode"] != "gosuslugi" }

    /**
     * This is the exact complement of passportScan for every map. For any answers, either the two
     * scan uploads or the single Gosuslugi upload is visible, never both and never neither.
     */
    private val passportGos: (Map<String, String>) -> Boolean = { it["passportDocMode"] == "gosuslugi" }

    /**
     * Gates deathDate in the relative list. "family_veteran", any other value or a missing
     * category keeps it hidden.
     */
    private val fallen: (Map<String, String>) -> Boolean = { it["category"] == "family_fallen" }

    /**
     * Builds a predicate for the given key that passes only on the exact value "yes". As used for
     * vbdSeries and vbdNumber, both stay hidden for "no" or for an unanswered vbdHas.
     */
    private fun yes(key: String): (Map<String, String>) -> Boolean = { it[key] == "yes" }
}
