/*
 * Holds one tab's stable id, display label and vector icon.
 */
package ru.cylalia.siberia.ai.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class CabTabItem(val id: String, val label: String, val icon: ImageVector)
