package app.recipes.view

import androidx.compose.runtime.DisposableEffectResult

/**
 * Schakelt de [CameraOrientationListener] uit wanneer het effect de compositie verlaat.
 */
class CameraDisposableHandle(private val orientationListener: CameraOrientationListener) : DisposableEffectResult {
    override fun dispose() {
        // Stops sensor updates from reaching the ImageCapture.
        orientationListener.disable()
    }
}
