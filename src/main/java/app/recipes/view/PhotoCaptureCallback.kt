package app.recipes.view

import recipe.photo.RecipePhotoViewModel

import android.content.Context

import java.io.File

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

/**
 * Callback voor [ImageCapture.takePicture] dat de opgeslagen foto
 * doorgeeft aan het [RecipePhotoViewModel].
 *
 * @param photoViewModel ViewModel die de foto verwerkt.
 * @param context De context die samen met het bestand wordt doorgegeven.
 * @param file Het bestand geschreven (of geprobeerd te schrijven) door [ImageCapture].
 * @param errorOccurred Callback om de gebruiker een bericht te tonen wanneer [onError] is aangeroepen.
 */
class PhotoCaptureCallback(
    private val photoViewModel: RecipePhotoViewModel,
    private val context: Context,
    private val file: File,
    private val errorOccurred: (String) -> Unit
) : ImageCapture.OnImageSavedCallback {

    /**
     * Geeft het bestand door aan het ViewModel zodra de foto is opgeslagen.
     */
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Scans the file given at construction; the results object is not read.
        photoViewModel.scanPhoto(context, file)
    }

    /**
     * Toont een foutmelding wanneer [ImageCapture] de foto niet kon opslaan.
     */
    override fun onError(exception: ImageCaptureException) {
        // The photo is not scanned on this path. The message is shown through the screen's
        // callback on the thread given to takePicture.
        errorOccurred("Fout bij opslaan foto: ${exception.message}")
    }
}
