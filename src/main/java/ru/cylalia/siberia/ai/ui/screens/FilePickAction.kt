/*
 * Click handler that closes the file-pick dialog, records the answer key for the pending file, and
 * then starts the file picker.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class FilePickAction(
    private val pickStep: AnketaStepDef,
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val filePickDialogOpen: MutableState<Boolean>,
    private val pendingFileKey: MutableState<String?>
): () -> Unit {
    override fun invoke() {
        filePickDialogOpen.value = false
        // The key is stored before launch, so it is already set when the picker opens with the
        // step's fileMime as input.
        pendingFileKey.value = pickStep.apiKey
        filePicker.launch(pickStep.fileMime)
    }
}
