package recipe.api

import android.content.Context
import app.security.keychain.SecureKeychain
import nl.brivilio.receptenmaker.RecipeHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import recipe.state.UiState
import util.json.JsonMapper
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The Compose screens' way to the server's functions: the same URL, form and defaults as
 * RecipeHelper.postWithDefaults, answered as a UiState. Blocks, so call it off the main thread.
 */
object RecipeApi {
    private lateinit var context: Context

    // Reading a recipe from a photo takes the server a while.
    private val client = OkHttpClient.Builder()
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    fun init(ctx: Context) {
        context = ctx.applicationContext
    }

    fun sendRequest(params: Map<String, Any?>): UiState {
        val fields = LinkedHashMap(params)
        if (!fields.containsKey("user")) {
            fields["user"] = SecureKeychain.read("user")
        }
        if (!fields.containsKey("password")) {
            fields["password"] = SecureKeychain.read("password")
        }
        val form = fields.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value.toString(), "UTF-8")
        }
        val request = Request.Builder()
            .url(RecipeHelper.getFunctionsUrl(context))
            .post(form.toRequestBody("application/x-www-form-urlencoded; charset=UTF-8".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    UiState.ErrorState(detail = response.message, code = response.code)
                } else {
                    UiState.SuccessState(JsonMapper.toMap(JSONObject(response.body!!.string())))
                }
            }
        } catch (e: Exception) {
            // No connection, a timeout or a reply that is no JSON object.
            UiState.ErrorState(detail = e.toString())
        }
    }
}
