/*
 * Nine step kinds, chosen through AnketaStepDef.type, which defaults to TEXT.
 */
package ru.cylalia.siberia.ai.ui.screens

enum class AnketaFieldType { TEXT, TEXTAREA, DATE, SELECT, SEGMENT, CHECKBOX, FILE, DOCS_SIGN, DONE }
