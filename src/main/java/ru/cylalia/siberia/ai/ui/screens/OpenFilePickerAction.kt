/*
 * Click handler that passes its fixed step, the file-picker launcher and three shared dialog and
 * pending-key states to openFilePicker.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenFilePickerAction(
    private val step: AnketaStepDef,
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val filePickDialogStep: MutableState<AnketaStepDef?>,
    private val filePickDialogOpen: MutableState<Boolean>,
    private val pendingFileKey: MutableState<String?>
): () -> Unit {
    override fun invoke() {
        // This class never writes the states itself; any change to them can only come from
        // openFilePicker.
        openFilePicker(
            filePicker = filePicker,
            filePickDialogStep = filePickDialogStep,
            filePickDialogOpen = filePickDialogOpen,
            pendingFileKey = pendingFileKey,
            step = step,
        )
    }
}
