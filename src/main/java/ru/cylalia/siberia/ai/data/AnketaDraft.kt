/*
 * Saved questionnaire progress: kind, current step, answers by key, consent flags, SMS state, and
 * a submitted flag that defaults to false.
 */
package ru.cylalia.siberia.ai.data

data class AnketaDraft(
    val kind: String,
    val stepIndex: Int,
    val answers: Map<String, String>,
    val segChoice: String,
    val agree: Boolean,
    val pepConsent: Boolean,
    val smsSent: Boolean,
    val smsCode: List<String>,
    val anketaSubmitted: Boolean = false,
)
