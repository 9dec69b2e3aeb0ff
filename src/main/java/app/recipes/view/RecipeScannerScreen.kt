/*
 * Shows the camera screen for scanning recipes: it asks for camera permission, binds a live
 * back-camera preview with tap-to-focus, and takes a photo when the round button is tapped. One
 * remembered ImageCapture connects the steps. bindCamera binds it to the lifecycle, a
 * CameraOrientationListener keeps its rotation in step with the device, and takePhoto writes the
 * picture to the cache directory before handing it to the view model. The view model's photoState
 * then picks what sits over the preview: a scanning overlay, an error view with retry, or the
 * capture button. It also triggers didAddRecipe once scanning succeeds.
 */
package app.recipes.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.recipes.theme.AppColors
import app.security.keychain.AppLog
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.TimeUnit
import recipe.photo.RecipePhotoViewModel
import recipe.state.UiState
import style.contentStyle

/**
 * Starts the listener at once and wraps it in a CameraDisposableHandle. Rotation tracking
 * therefore lasts exactly as long as the DisposableEffect that calls this stays in composition.
 */
private fun enableOrientationTracking(
    context: Context,
    imageCapture: ImageCapture,
    scope: DisposableEffectScope
): DisposableEffectResult =
    CameraOrientationListener(context, imageCapture).apply { enable() }.let { listener -> CameraDisposableHandle(listener) }

/**
 * Returns the PreviewView right away. The camera is bound later, when the provider future
 * completes, on the main executor, because binding and setting the view's touch listener happen on
 * the main thread. FIT_CENTER shows the whole camera frame, letterboxed where needed.
 */
private fun createPreviewView(
    lifecycleOwner: LifecycleOwner,
    imageCapture: ImageCapture,
    errorOccurred: (String) -> Unit,
    ctx: Context
): PreviewView {
    val previewView = PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FIT_CENTER }
    val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
    cameraProviderFuture.addListener(
        { bindCamera(cameraProviderFuture, lifecycleOwner, imageCapture, previewView, errorOccurred) },
        ContextCompat.getMainExecutor(ctx)
    )
    return previewView
}

private fun bindCamera(
    future: ListenableFuture<ProcessCameraProvider>,
    lifecycleOwner: LifecycleOwner,
    imageCapture: ImageCapture,
    previewView: PreviewView,
    errorOccurred: (String) -> Unit
) {
    try {
        // Called only after the future has completed, so get() returns the result or throws at
        // once; a camera that failed to start is reported like any other error.
        val cameraProvider = future.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        // The camera provider is shared by the whole process, so earlier bindings are cleared
        // first; otherwise the same imageCapture could still be bound from a previous preview.
        cameraProvider.unbindAll()
        // Preview and imageCapture share one camera session, which opens and closes with
        // lifecycleOwner. The CameraControl is kept for tap-to-focus.
        val cameraControl =
            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture).cameraControl
        // The touch listener is installed only after binding succeeded, because it needs the bound
        // camera's control.
        previewView.setOnTouchListener { _, event ->
            focusOnTouch(previewView, cameraControl, event)
        }
    } catch (exception: Exception) {
        // Any failure while getting the provider or binding is logged and passed to errorOccurred;
        // the preview then stays empty.
        AppLog.NO_OP.logException(exception)
        errorOccurred("Er is een onbekende fout opgetreden: ${exception.localizedMessage}")
    }
}

// Bij aanraken wordt op het aangetikte punt scherpgesteld; de aanraking wordt altijd afgehandeld.
private fun focusOnTouch(previewView: PreviewView, cameraControl: CameraControl, event: MotionEvent): Boolean =
    if (event.action == MotionEvent.ACTION_DOWN) {
        // The factory maps view coordinates to camera sensor coordinates, taking the preview's
        // scale type into account.
        val meteringPoint =
            previewView.meteringPointFactory.createPoint(event.x, event.y)
        // Only autofocus is requested; after 3 seconds the focus lock is cancelled and the camera
        // returns to its normal focus mode.
        val action = FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AF)
            .setAutoCancelDuration(3L, TimeUnit.SECONDS)
            .build()
        cameraControl.startFocusAndMetering(action)
        true
    } else true

private fun clearCapturedImage(photoViewModel: RecipePhotoViewModel) {
    // A null state matches none of the overlay cases in RecipeScannerView, so the capture button
    // reappears and a new photo can be taken.
    photoViewModel.photoState.value = null
}

private fun takePhoto(
    context: Context,
    imageCapture: ImageCapture,
    photoViewModel: RecipePhotoViewModel,
    errorOccurred: (String) -> Unit
) {
    // The millisecond timestamp gives each capture its own file name; two captures in the same
    // millisecond would share one file.
    val photoFile =
        File(context.cacheDir, "captured_image_${System.currentTimeMillis()}.jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
    // The callback runs on the main thread. On success it passes the file to scanPhoto; on failure
    // it reports through errorOccurred.
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        PhotoCaptureCallback(photoViewModel, context, photoFile, errorOccurred)
    )
}

@Composable
fun RecipeScannerView(
    modifier: Modifier,
    viewModel: RecipePhotoViewModel,
    errorOccurred: (String) -> Unit,
    didAddRecipe: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts as false, so the permission message shows until the check in the effect below has
    // run.
    var hasCameraPermission by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasCameraPermission = granted }
    )

    // Runs once when the screen enters composition. If permission was already granted, no dialog
    // appears; if the user denies it, hasCameraPermission stays false and the request is not
    // repeated.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    val state = viewModel.photoState.collectAsState().value

    // Keyed on state, so didAddRecipe runs once for each change into SuccessState and not on every
    // recomposition.
    LaunchedEffect(state) {
        when (state) {
            is UiState.SuccessState -> didAddRecipe.invoke()
            else -> Unit
        }
    }

    if (hasCameraPermission) {
        // Remembered so that binding, rotation tracking and takePhoto all use the same instance.
        // It uses maximum JPEG quality and quality-first capture mode, and prefers 4:3 with an
        // automatic fallback.
        val imageCapture = remember {
            ImageCapture.Builder()
                .setJpegQuality(100)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setAspectRatioStrategy(
                            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
                        ).build()
                )
                .build()
        }

        // Rotation tracking is turned on when this branch enters composition and turned off when
        // it leaves, for example when the screen is closed.
        DisposableEffect(Unit) { enableOrientationTracking(context, imageCapture, this) }

        Box(
            modifier = modifier
        ) {
            // The factory runs once per AndroidView instance, so the camera is bound once rather
            // than on each recomposition.
            AndroidView(
                factory = { ctx -> createPreviewView(lifecycleOwner, imageCapture, errorOccurred, ctx) },
                modifier = modifier,
            )

            when (state) {
                is UiState.LoadingState, is UiState.SuccessState -> {
                    Box(
                        modifier = Modifier
                            .background(AppColors.overlay)
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "De foto wordt nu gescand! Dit kan eventjes duren..",
                                modifier = Modifier
                                    .padding(horizontal = 16.dp)
                            )
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .padding(top = 16.dp)
                            )
                        }
                    }

                }

                is UiState.ErrorState -> {
                    Box(
                        modifier = Modifier
                            .background(AppColors.overlay)
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Retry only clears photoState, which brings back the capture button.
                            GeneralErrorView(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                errorMessage = state.message,
                                onRetry = { clearCapturedImage(viewModel) }
                            )
                        }
                    }
                }

                else -> {
                    // Ronde opnameknop onderaan het voorbeeld.
                    Box(
                        modifier = Modifier
                            .clickable {
                                // While a scan is loading, has succeeded or has failed, this
                                // button is not shown, so a second capture cannot start until the
                                // state is cleared.
                                takePhoto(context, imageCapture, viewModel, errorOccurred)
                            }
                            .padding(bottom = 16.dp)
                            .contentStyle()
                            .align(Alignment.BottomCenter)
                            .size(70.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(4.dp, Color.Black, CircleShape)
                    )
                }
            }
        }
    } else {
        // Shown when permission is denied; this screen offers no way to ask again.
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Camera toestemming is vereist om recepten te kunnen scannen.",
                modifier = Modifier
                    .padding(horizontal = 16.dp)
            )
        }
    }
}
