package app.recipes.view

import android.content.Context
import android.view.OrientationEventListener

import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase

/**
 * Implementatie van [OrientationEventListener] die de fysieke apparaatrotatie doorgeeft
 * aan de [ImageCapture] als doelrotatie.
 *
 * @param context De context vereist door [OrientationEventListener].
 * @param imageCapture De [ImageCapture] instantie die de oriëntatie moet ontvangen.
 */
class CameraOrientationListener(
    context: Context,
    private val imageCapture: ImageCapture
) : OrientationEventListener(context) {

    /**
     * Handelt nieuwe oriëntatie-metingen af. De waarde
     * [OrientationEventListener.ORIENTATION_UNKNOWN] (`-1`) wordt overgeslagen zodat de [ImageCapture]
     * zijn vorige rotatie behoudt.
     *
     * @param orientation Hoek in graden (0–359) die de huidige apparaatoriëntatie vertegenwoordigt,
     *   of `-1` wanneer de richting onbekend is.
     */
    override fun onOrientationChanged(orientation: Int) {
        // Skipping -1 keeps the last rotation, for example while the device lies flat.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Snaps to the nearest quarter turn: 350 and 20 degrees both give ROTATION_0.
        imageCapture.setTargetRotation(UseCase.snapToSurfaceRotation(orientation))
    }
}
