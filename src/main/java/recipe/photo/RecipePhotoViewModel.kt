/*
 * Turns a photo file into a recipe request and reports the outcome through photoState. It reads
 * scanner settings from the stored configuration, loads the image downscaled through Coil,
 * re-encodes it as JPEG and sends it Base64-encoded to the recipe API. The work runs on the
 * Default dispatcher, and every state change after the initial loading state is posted on the Main
 * dispatcher. On success, the image is cached and a local broadcast with action added_new_recept
 * is sent.
 */
package recipe.photo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import coil3.BitmapImage
import coil3.SingletonImageLoader
import coil3.executeBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import nl.brivilio.receptenmaker.RecipeHelper
import nl.brivilio.receptenmaker.UiHelper
import recipe.api.RecipeApi
import recipe.state.UiState
import util.json.JsonMapper
import java.io.ByteArrayOutputStream
import java.io.File

class RecipePhotoViewModel: ViewModel() {
    /**
     * Null until the first scan. scanPhoto sets it to loading, then normally to a success or error
     * state.
     */
    val photoState = MutableStateFlow<UiState?>(null)

    fun scanPhoto(context: Context, image: File) {
        photoState.value = UiState.LoadingState()
        viewModelScope.launch(Dispatchers.Default) {
            val config = RecipeHelper.getConfiguration2(context)
            val configMap = config?.let { JsonMapper.toMap(it) }
            // These defaults hold when there is no configuration or a key has another type. The
            // checks match exact types, so a compression stored as Int, such as 1, is ignored.
            var maxPixelSize = 1024
            var jpegCompression = 0.75
            configMap?.let {
                if (it["recipeScannerMaxPixelSize"] is Int)
                    maxPixelSize = it["recipeScannerMaxPixelSize"] as Int
                if (it["recipeScannerJPEGCompression"] is Double)
                    jpegCompression = it["recipeScannerJPEGCompression"] as Double
            }

            val imageLoader = SingletonImageLoader.get(context)
            val request = UiHelper.buildImageRequest(context, image.absolutePath, maxPixelSize)
            // executeBlocking holds this Default-dispatcher thread until the image is decoded at
            // most maxPixelSize. Any non-bitmap result leaves bitmap null and leads to the error
            // branch below.
            val imageResult = imageLoader.executeBlocking(request).image
            var bitmap: Bitmap? = null
            if (imageResult is BitmapImage)
                bitmap = imageResult.bitmap
            if (bitmap != null) {
                val outputStream = ByteArrayOutputStream()
                // Quality is the fraction times 100, truncated toward zero: 0.75 gives 75, and
                // 0.755 also gives 75.
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    (jpegCompression * 100).toInt(),
                    outputStream
                )
                // NO_WRAP keeps the whole Base64 payload on a single line.
                val recipeImage =
                    Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)

                val params = linkedMapOf<String, Any?>(
                    "function" to "getRecipeFromPhoto",
                    "imgData" to recipeImage
                )
                val uiState = RecipeApi.sendRequest(params)
                // Any state other than success or error is ignored, so photoState stays at
                // loading.
                when (uiState) {
                    is UiState.SuccessState -> {
                        // If data is null, status is null and the generic error branch is taken.
                        val resultMap = uiState.data as Map<*, *>?
                        val status = resultMap?.get("status") as? String

                        if (status == "ok") {
                            // The cache step runs only when the server returns an id. The success
                            // state is set either way.
                            val imageId = (uiState.data as Map<*, *>)["imageStorageId"] as? String
                            if (imageId != null)
                                RecipeHelper.cacheImage(context, image, imageId, saveMedium = true)

                            // State changes and the broadcast are posted to Main because this
                            // coroutine runs on Default.
                            viewModelScope.launch(Dispatchers.Main) {
                                photoState.value = UiState.SuccessState(null)
                                val intent = Intent("added_new_recept")
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                            }
                        } else if (status == "no recipe found in photo") {
                            val errorMessage = "Er is geen recept herkend in de foto. Probeer het nog eens."
                            viewModelScope.launch(Dispatchers.Main) {
                                photoState.value = UiState.ErrorState(errorMessage)
                            }
                        } else {
                            viewModelScope.launch(Dispatchers.Main) {
                                photoState.value = UiState.ErrorState()
                            }
                        }
                    }
                    is UiState.ErrorState -> {
                        // Copies the message, detail and code from the API's error.
                        viewModelScope.launch(Dispatchers.Main) {
                            photoState.value = UiState.ErrorState(
                                uiState.message,
                                uiState.detail,
                                uiState.code
                            )
                        }
                    }
                    else -> { }
                }
            } else {
                // Reached when loading or decoding gave no bitmap.
                viewModelScope.launch(Dispatchers.Main) {
                    photoState.value = UiState.ErrorState(
                        detail = "Cannot resize photo or create JPEG"
                    )
                }
            }
        }
    }
}
