package app.recipes.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.security.keychain.AppLog
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Hands each camera frame to ML Kit and the first QR code's text to onScanned, once: the scanner
 * closes on it, while frames already under way may still answer.
 */
class QrCodeAnalyzer(private val onScanned: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    )

    @Volatile
    private var scanned = false

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (scanned || mediaImage == null) {
            imageProxy.close()
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // ML Kit answers on the main thread; the frame is released only then, so the camera
        // drops frames in the meantime. A frame that fails is only logged: the next one is tried.
        scanner.process(image)
            .addOnSuccessListener { barcodes -> onBarcodes(barcodes) }
            .addOnFailureListener { exception -> AppLog.NO_OP.logException(exception) }
            .addOnCompleteListener { imageProxy.close() }
    }

    fun onBarcodes(barcodes: List<Barcode>) {
        val text = barcodes.firstNotNullOfOrNull { it.rawValue } ?: return
        if (scanned) return
        scanned = true
        onScanned(text)
    }

    fun close() {
        scanner.close()
    }
}

private fun createQrPreviewView(
    lifecycleOwner: LifecycleOwner,
    analyzer: QrCodeAnalyzer,
    onMessage: (String) -> Unit,
    ctx: Context
): PreviewView {
    val previewView = PreviewView(ctx).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
    cameraProviderFuture.addListener({
        val cameraProvider = cameraProviderFuture.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // Only the newest frame is analysed; older ones are dropped while ML Kit is busy.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(ctx), analyzer)
        try {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        } catch (exception: Exception) {
            AppLog.NO_OP.logException(exception)
            onMessage("Er is een onbekende fout opgetreden: ${exception.localizedMessage}")
        }
    }, ContextCompat.getMainExecutor(ctx))
    return previewView
}

// The camera stays bound to the activity's lifecycle; it is released as soon as the scanner
// leaves the screen.
private fun releaseCamera(context: Context, analyzer: QrCodeAnalyzer) {
    analyzer.close()
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    cameraProviderFuture.addListener({ cameraProviderFuture.get().unbindAll() }, ContextCompat.getMainExecutor(context))
}

/**
 * Camera preview that scans QR codes. The code's text goes to onScanned; a camera that cannot be
 * started is reported through onMessage.
 */
@Composable
fun QrCodeScannerView(
    modifier: Modifier,
    onMessage: (String) -> Unit,
    onScanned: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var hasCameraPermission by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> hasCameraPermission = granted }
    )

    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            hasCameraPermission = true
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    if (hasCameraPermission) {
        val analyzer = remember { QrCodeAnalyzer(onScanned) }
        DisposableEffect(Unit) {
            onDispose { releaseCamera(context, analyzer) }
        }
        AndroidView(
            factory = { ctx -> createQrPreviewView(lifecycleOwner, analyzer, onMessage, ctx) },
            modifier = modifier
        )
    } else {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Camera toestemming is vereist om QR codes te kunnen scannen.",
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
    }
}
