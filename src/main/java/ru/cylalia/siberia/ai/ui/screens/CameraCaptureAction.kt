/*
 * Click handler that closes the file-pick dialog, then passes its chosen step and every
 * camera-related launcher and state holder to launchCamera. It keeps no state of its own. All of
 * its MutableState fields are shared with the code that built it, so any change made through them
 * is visible there.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class CameraCaptureAction(
    private val pickStep: AnketaStepDef,
    private val filePickDialogOpen: MutableState<Boolean>,
    private val context: Context,
    private val takePicturePreview: ManagedActivityResultLauncher<Boolean, Bitmap?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraPreferFront: MutableState<Boolean>,
    private val filePickDialogStep: MutableState<AnketaStepDef?>,
    private val pendingFileKey: MutableState<String?>
): () -> Unit {
    override fun invoke() {
        // Closing the dialog comes first, so it is already dismissed by the time launchCamera is
        // reached.
        filePickDialogOpen.value = false
        launchCamera(
            context = context,
            takePicturePreview = takePicturePreview,
            cameraPermission = cameraPermission,
            cameraPreferFront = cameraPreferFront,
            filePickDialogStep = filePickDialogStep,
            pendingFileKey = pendingFileKey,
            step = pickStep,
        )
    }
}
