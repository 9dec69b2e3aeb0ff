package nl.brivilio.receptenmaker

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.TypedValue
import android.util.Xml
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import app.security.keychain.SecureKeychain
import coil3.load
import coil3.request.error
import coil3.request.placeholder
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.NumberFormat
import java.util.Hashtable
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * The app's shared helpers: server requests, URLs, session and settings, the recipe and image
 * file cache, dialogs, sizes, colours and fonts. Replies reach ResponseCallback.onResponse on the
 * main thread and always hold "status"; a null callback or request id 0 sends without a reply.
 */
object RecipeHelper {

    /** The category list of the last getCategoryList reply; callers set and clear it. */
    @JvmField
    var categoryArray: JSONArray? = null

    private const val DEFAULT_TIMEOUT_MS = 30000

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // ---- URLs ----

    /** The server's address: the "baseUrl" setting, else R.string.base_url. Always ends in "/". */
    @JvmStatic
    fun getBaseUrl(context: Context): String {
        val base = context.getSharedPreferences("appVariables", Context.MODE_PRIVATE)
            .getString("baseUrl", null) ?: context.getString(R.string.base_url)
        return if (base.endsWith("/")) base else "$base/"
    }

    @JvmStatic
    fun getFunctionsUrl(context: Context): String = getBaseUrl(context) + "app/functions.php"

    @JvmStatic
    fun getPhotosUrl(context: Context): String = getBaseUrl(context) + "photos/"

    // ---- requests ----

    /**
     * Fetches an XML list and answers {status, list}, list holding one HashMap per [element]. A
     * non-null [postParams] makes it a POST of those fields. A good reply is also written to
     * [cacheFile]; with [includeCached] an existing cache file is answered instead of the server.
     */
    @JvmStatic
    fun loadRecipeList(
        context: Context, callback: ResponseCallback?, url: String, element: String, requestId: Int,
        cacheFile: File?, postParams: Map<*, *>?, includeCached: Boolean, timeoutMs: Int
    ) {
        loadRecipesFromServer(context, callback, url, element, requestId, cacheFile, postParams,
            includeCached, timeoutMs, null)
    }

    /** loadRecipeList whose POST also carries [postVariables]. */
    @JvmStatic
    fun loadRecipesFromServer(
        context: Context, callback: ResponseCallback?, url: String, element: String, requestId: Int,
        cacheFile: File?, postParams: Map<*, *>?, includeCached: Boolean, timeoutMs: Int,
        postVariables: Map<*, *>?
    ) {
        runOffMainThread {
            var reply: HashMap<String, Any?>? = null
            if (includeCached && cacheFile != null && cacheFile.exists()) {
                reply = try {
                    parseXmlReply(cacheFile.readBytes(), element)
                } catch (e: Exception) {
                    null
                }
            }
            if (reply == null) {
                val fields = if (postParams == null && postVariables == null) null else HashMap<Any?, Any?>().apply {
                    postParams?.let { putAll(it) }
                    postVariables?.let { putAll(it) }
                }
                reply = try {
                    val body = if (fields != null) httpPost(url, formBody(fields),
                        "application/x-www-form-urlencoded; charset=UTF-8", timeoutMs)
                    else httpGet(url, timeoutMs)
                    val parsed = parseXmlReply(body, element)
                    cacheFile?.writeBytes(body)
                    parsed
                } catch (e: IOException) {
                    failure("networkError")
                } catch (e: Exception) {
                    failure("error")
                }
            }
            deliver(null, callback, reply, requestId)
        }
    }

    /**
     * POSTs [params] to the functions URL, adding the signed-in "user" and "password" when the
     * map has none, and answers the JSON reply as a HashMap.
     */
    @JvmStatic
    fun postWithDefaults(context: Context, callback: ResponseCallback?, params: Map<*, *>, requestId: Int) {
        sendRequest(context, null, callback, params, requestId, DEFAULT_TIMEOUT_MS)
    }

    /** postWithDefaults whose reply is handed over on [activity]'s UI thread. */
    @JvmStatic
    fun post(context: Context, callback: ResponseCallback?, activity: Activity?, params: Map<*, *>, requestId: Int) {
        sendRequest(context, activity, callback, params, requestId, DEFAULT_TIMEOUT_MS)
    }

    /** postWithDefaults with its own timeout, the reply handed over on [activity]'s UI thread. */
    @JvmStatic
    fun sendRequest(
        context: Context, activity: Activity?, callback: ResponseCallback?, params: Map<*, *>,
        requestId: Int, timeoutMs: Int
    ) {
        val fields = HashMap<Any?, Any?>(params)
        if (!fields.containsKey("user") && SecureKeychain.hasKey("user")) {
            fields["user"] = SecureKeychain.read("user")
        }
        if (!fields.containsKey("password") && SecureKeychain.hasKey("password")) {
            fields["password"] = SecureKeychain.read("password")
        }
        val url = getFunctionsUrl(context)
        runOffMainThread {
            val reply = jsonRequest {
                httpPost(url, formBody(fields), "application/x-www-form-urlencoded; charset=UTF-8", timeoutMs)
            }
            deliver(activity, callback, reply, requestId)
        }
    }

    /**
     * POSTs [params] as multipart/form-data to [url] (callers add user and password themselves);
     * [file], when given, goes along as the part "file". The reply is JSON, as postWithDefaults.
     */
    @JvmStatic
    fun sendMultipartRequest(
        context: Context, callback: ResponseCallback?, activity: Activity?, requestId: Int, url: String,
        file: File?, fileIsImage: Boolean, timeoutMs: Int, params: Map<*, *>
    ) {
        val fields = HashMap<Any?, Any?>(params)
        runOffMainThread {
            val reply = jsonRequest {
                val boundary = "----receptenmaker" + System.currentTimeMillis()
                val out = java.io.ByteArrayOutputStream()
                for ((key, value) in fields) {
                    out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n").toByteArray())
                    out.write(value.toString().toByteArray(Charsets.UTF_8))
                    out.write("\r\n".toByteArray())
                }
                if (file != null) {
                    val type = if (fileIsImage) "image/jpeg" else "application/octet-stream"
                    out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                        "Content-Type: $type\r\n\r\n").toByteArray())
                    out.write(file.readBytes())
                    out.write("\r\n".toByteArray())
                }
                out.write("--$boundary--\r\n".toByteArray())
                httpPost(url, out.toByteArray(), "multipart/form-data; boundary=$boundary", timeoutMs)
            }
            deliver(activity, callback, reply, requestId)
        }
    }

    private fun runOffMainThread(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) Thread(work).start() else work()
    }

    private fun deliver(activity: Activity?, callback: ResponseCallback?, reply: HashMap<String, Any?>, requestId: Int) {
        if (callback == null || requestId == 0) return
        val task = Runnable { callback.onResponse(reply, requestId) }
        if (activity != null) activity.runOnUiThread(task) else mainHandler.post(task)
    }

    private fun failure(status: String): HashMap<String, Any?> = hashMapOf("status" to status)

    private fun jsonRequest(request: () -> ByteArray): HashMap<String, Any?> {
        return try {
            val json = JSONObject(String(request(), Charsets.UTF_8))
            val reply = HashMap<String, Any?>()
            for (key in json.keys()) {
                val value = json.get(key)
                reply[key] = if (value == JSONObject.NULL) null else value
            }
            if (reply["status"] == null) reply["status"] = "error"
            reply
        } catch (e: IOException) {
            failure("networkError")
        } catch (e: JSONException) {
            failure("error")
        }
    }

    private fun formBody(fields: Map<*, *>): ByteArray {
        return fields.entries.joinToString("&") {
            URLEncoder.encode(it.key.toString(), "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }.toByteArray(Charsets.UTF_8)
    }

    private fun httpGet(url: String, timeoutMs: Int): ByteArray = http(url, null, null, timeoutMs)

    private fun httpPost(url: String, body: ByteArray, contentType: String, timeoutMs: Int): ByteArray =
        http(url, body, contentType, timeoutMs)

    private fun http(url: String, body: ByteArray?, contentType: String?, timeoutMs: Int): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode)
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /** {status "ok", list} from an XML reply <response><E>..</E>..</response>. */
    private fun parseXmlReply(body: ByteArray, element: String): HashMap<String, Any?> {
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(body), "UTF-8")
        val list = ArrayList<HashMap<String, Any?>>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.depth == 2) {
                val isElement = parser.name == element
                val value = readXmlValue(parser)
                if (isElement) {
                    @Suppress("UNCHECKED_CAST")
                    list.add(value as? HashMap<String, Any?> ?: HashMap())
                }
            }
            event = parser.next()
        }
        return hashMapOf("status" to "ok", "list" to list)
    }

    /**
     * The element the parser stands on: its text, or a HashMap of its children by tag, a
     * repeated tag becoming an ArrayList of its values.
     */
    private fun readXmlValue(parser: XmlPullParser): Any {
        val children = HashMap<String, Any?>()
        val text = StringBuilder()
        var hasChildren = false
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    hasChildren = true
                    val name = parser.name
                    val value = readXmlValue(parser)
                    when (val earlier = children[name]) {
                        null -> children[name] = value
                        is ArrayList<*> -> @Suppress("UNCHECKED_CAST") (earlier as ArrayList<Any?>).add(value)
                        else -> children[name] = arrayListOf(earlier, value)
                    }
                }
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.END_TAG, XmlPullParser.END_DOCUMENT -> return if (hasChildren) children else text.toString()
            }
        }
    }

    // ---- links ----

    /** The server's photo address for a recipe's "imageBase"; without one, getPhotosUrl. */
    @JvmStatic
    fun getImageBaseUrlFor(context: Context, imageBase: String?): String {
        if (imageBase.isNullOrEmpty()) return getPhotosUrl(context)
        return if (imageBase.endsWith("/")) imageBase else "$imageBase/"
    }

    /** The link that opens a shared recipe (its receptCode) in the app: parseDeepLink reads it back. */
    @JvmStatic
    fun getShareLink(context: Context, receptCode: String?): String = getBaseUrl(context) + "object/" + receptCode

    /** The share link of a shared cookbook, from its kookboekCode. */
    @JvmStatic
    fun getCookbookShareLink(context: Context, cookbook: JSONObject): String =
        getShareLink(context, cookbook.optString("kookboekCode"))

    /**
     * The server URL of a photo (storage id [image]) in a size for the screen: square crops for
     * [square], else 4:3.
     */
    @JvmStatic
    fun buildSizedImageUrlFromJson(context: Context, image: String?, json: JSONObject, square: Boolean): String =
        sizedImageUrl(context, image, json.optString("imageBase"), square)

    /** buildSizedImageUrlFromJson for a recipe map. */
    @JvmStatic
    fun getImageUrl(context: Context, image: String?, recipe: Map<*, *>, square: Boolean): String =
        sizedImageUrl(context, image, recipe["imageBase"] as? String, square)

    private fun sizedImageUrl(context: Context, image: String?, imageBase: String?, square: Boolean): String {
        val small = isSmallScreen(context)
        val size = if (square) (if (small) "150x150" else "300x300") else (if (small) "200x150" else "400x300")
        return getImageBaseUrlFor(context, imageBase) + image + "/" + size + "/image.jpg"
    }

    /**
     * The thumbnail of a recipe's head photo (head_image "1", else the first): the local copy when
     * there is one, else the server URL. Null when the recipe has no photos.
     */
    @JvmStatic
    fun getRecipeImageUrl(context: Context, recipe: Map<*, *>): String? {
        val photos = getImageList(recipe).mapNotNull {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }
        val photo = photos.firstOrNull { it.optString("head_image") == "1" } ?: photos.firstOrNull() ?: return null
        val image = photo.optString("image")
        return getCachedImagePath(context, photo.optString("storageID", image), true)
            ?: getImageUrl(context, image, recipe, photo.optString("isSquare") == "1")
    }

    private val LINK_TYPES = setOf("object", "openRecept", "openKookboeken", "receptensite", "payment", "action")

    /**
     * {appSpecificType, appSpecificId} of a receptenmaker:// link: "receptenmaker://object/CODE",
     * also behind a host ("receptenmaker://host/object/CODE", a shared link), or "?id=" for the id.
     * A web address becomes type "receptensite" with the site as id; anything else "unknown".
     */
    @JvmStatic
    fun parseDeepLink(url: String?): HashMap<String, String?> {
        val link = (url ?: "").removePrefix("receptenmaker://").removePrefix("receptenmaker:")
        val path = link.substringBefore('?').trim('/')
        val query = link.substringAfter('?', "")
        val segments = path.split('/')
        var typeIndex = if (segments[0] in LINK_TYPES) 0 else -1
        val firstIsHost = (segments[0].contains('.') || segments[0].contains(':')) && segments[0].none { it.isWhitespace() }
        if (typeIndex < 0 && firstIsHost && segments.size > 1 && segments[1] in LINK_TYPES) typeIndex = 1
        val type: String
        var id: String?
        if (typeIndex >= 0) {
            type = segments[typeIndex]
            id = segments.drop(typeIndex + 1).joinToString("/")
            if (id.isEmpty()) {
                id = query.split('&').firstOrNull { it.startsWith("id=") }?.substring(3)
            }
        } else if (firstIsHost) {
            type = "receptensite"
            id = "https://$link"
        } else {
            type = "unknown"
            id = link
        }
        return hashMapOf("appSpecificType" to type, "appSpecificId" to id)
    }

    /**
     * Keeps a parsed link as the settings loadAppSpecificType/Id, which MenuActivity acts on once;
     * [source] says where it came from, for the analytics event.
     */
    @JvmStatic
    fun saveLoadSource(context: Context, link: Map<*, *>, source: String) {
        val type = link["appSpecificType"] as String?
        val id = link["appSpecificId"] as String?
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("loadAppSpecificType", type)
            .putString("loadAppSpecificId", id)
            .commit()
        trackEvent(context, "LoadSource", source, type + " " + id)
    }

    // ---- session ----

    @JvmStatic
    fun isLoggedIn(context: Context): Boolean = SecureKeychain.read("loggedIn") == "1"

    /** The signed-in user's id ("user"), as sent to the server; "" when none is stored. */
    @JvmStatic
    fun getCurrentUser(context: Context): String = SecureKeychain.read("user") ?: ""

    @JvmStatic
    fun getStoredUsername(context: Context): String? = SecureKeychain.read("username")

    /** A guest account (createAnonymousUser) has no username of its own. */
    @JvmStatic
    fun isUsernameMissing(context: Context): Boolean = SecureKeychain.read("username").isNullOrEmpty()

    /**
     * Drops what belongs to the signed-in account on this device: its configuration, its cached
     * recipes and their list, the automatic-steps setting and the collected ingredients.
     */
    @JvmStatic
    fun clearUserSettings(context: Context) {
        context.getSharedPreferences("appVariables", Context.MODE_PRIVATE).edit()
            .remove("configuration")
            .remove("recipesList")
            .commit()
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .remove("dontUseAutomaticSteps")
            .commit()
        getRecipeFileCacheDir(context).listFiles()?.forEach { it.delete() }
        clearCollectedIngredients()
        categoryArray = null
    }

    /** Lower-case hex MD5, the form in which passwords are sent and kept. */
    @JvmStatic
    fun md5Hex(text: String?): String =
        MessageDigest.getInstance("MD5").digest((text ?: "").toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    // ---- configuration and settings ----

    /** The account configuration from the last getConfiguration or setADHValues reply. */
    @JvmStatic
    fun getConfiguration2(context: Context): JSONObject? {
        val stored = context.getSharedPreferences("appVariables", Context.MODE_PRIVATE)
            .getString("configuration", null) ?: return null
        return try {
            JSONObject(stored)
        } catch (e: JSONException) {
            null
        }
    }

    @JvmStatic
    fun setConfiguration(context: Context, configuration: JSONObject?) {
        val editor = context.getSharedPreferences("appVariables", Context.MODE_PRIVATE).edit()
        if (configuration == null) editor.remove("configuration") else editor.putString("configuration", configuration.toString())
        editor.commit()
    }

    @JvmStatic
    fun isDontUseAutomaticSteps(context: Context): Boolean = settings(context).getBoolean("dontUseAutomaticSteps", false)

    @JvmStatic
    fun setDontUseAutomaticSteps(context: Context, value: Boolean) {
        settings(context).edit().putBoolean("dontUseAutomaticSteps", value).commit()
    }

    @JvmStatic
    fun isDontShowNutritionInfo(context: Context): Boolean = settings(context).getBoolean("dontShowNutritionInfo", false)

    @JvmStatic
    fun setDontShowNutritionInfo(context: Context, value: Boolean) {
        settings(context).edit().putBoolean("dontShowNutritionInfo", value).commit()
    }

    @JvmStatic
    fun isUseThinFont(context: Context): Boolean = settings(context).getBoolean("useThinFont", false)

    @JvmStatic
    fun setUseThinFont(context: Context, value: Boolean) {
        settings(context).edit().putBoolean("useThinFont", value).commit()
    }

    private fun settings(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The categories of the last category list (categoryArray), each shown and matched by name. */
    @JvmStatic
    fun getCategories(context: Context): ArrayList<CategoryItem> {
        val categories = ArrayList<CategoryItem>()
        val names = categoryArray ?: return categories
        for (i in 0 until names.length()) {
            val table = Hashtable<String, String>()
            table["key"] = names.optString(i)
            table["title"] = names.optString(i)
            categories.add(CategoryItem(table, "title"))
        }
        return categories
    }

    /** Title and licence text (a raw resource) of each library the app ships, for LicenseListDialog. */
    @JvmStatic
    fun getLicenses(): ArrayList<HashMap<String, Any>> {
        val apache = R.raw.license_apache_2_0
        val ofl = R.raw.license_ofl_1_1
        val licenses = ArrayList<HashMap<String, Any>>()
        for ((title, raw) in listOf(
            "Android Jetpack (AndroidX)" to apache, "Coil" to apache, "OkHttp" to apache,
            "Android-Iconify" to apache, "Insetter" to apache, "Android-NumberPicker" to apache,
            "Font Awesome" to ofl, "Lato" to ofl
        )) {
            licenses.add(hashMapOf("title" to title, "licenseRawResourceId" to raw))
        }
        return licenses
    }

    /** An analytics event named after [category], with the action and label as parameters. */
    @JvmStatic
    fun trackEvent(context: Context, category: String, action: String?, label: String?) {
        val params = Bundle()
        params.putString("action", action)
        params.putString("label", label)
        FirebaseAnalytics.getInstance(context).logEvent(category, params)
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    // ---- recipes ----

    /** The photos of a recipe: the JSON texts under images/image (one photo gives a String). */
    @JvmStatic
    fun getImageList(recipe: Map<*, *>?): ArrayList<String> {
        val images = recipe?.get("images") as? Map<*, *>
        @Suppress("UNCHECKED_CAST")
        return when (val image = images?.get("image")) {
            is ArrayList<*> -> image as ArrayList<String>
            is String -> arrayListOf(image)
            else -> ArrayList()
        }
    }

    @JvmStatic
    fun getRecipeName(recipe: Map<*, *>?): String = recipe?.get("naam") as? String ?: ""

    /**
     * Whether a screen type shows recipes that are not the user's own (general cookbooks 0x100,
     * inspiration 0x400): those are only read, never cached or edited.
     */
    @JvmStatic
    fun isPublicType(type: Int): Boolean = (type and 0x100) != 0 || (type and 0x400) != 0

    private val collectedIngredients = LinkedHashMap<String?, String>()

    /** Keeps a recipe's ingredient text for one shopping list; a recipe added again replaces its part. */
    @JvmStatic
    fun addCollectedIngredients(objectId: String?, text: String) {
        collectedIngredients[objectId] = text
    }

    @JvmStatic
    fun getCollectedIngredients(): String = collectedIngredients.values.joinToString("<br /><br />")

    @JvmStatic
    fun clearCollectedIngredients() {
        collectedIngredients.clear()
    }

    /** A JSONObject of a map, nested maps and lists included. */
    @JvmStatic
    fun mapToJson(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) json.put(key.toString(), toJsonValue(value))
        return json
    }

    private fun toJsonValue(value: Any?): Any? = when (value) {
        is Map<*, *> -> mapToJson(value)
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
        else -> JSONObject.wrap(value)
    }

    private fun jsonToMap(json: JSONObject): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        for (key in json.keys()) map[key] = fromJsonValue(json.get(key))
        return map
    }

    private fun fromJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> jsonToMap(value)
        is JSONArray -> ArrayList<Any?>().apply { for (i in 0 until value.length()) add(fromJsonValue(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }

    // ---- recipe file cache ----

    /** One file per cached recipe, named by its objectID. */
    @JvmStatic
    fun getRecipeFileCacheDir(context: Context): File = File(context.filesDir, "objects").apply { mkdirs() }

    /** Writes a recipe as JSON to the file named by its objectID; false without one or on failure. */
    @JvmStatic
    fun saveMapToFile(recipe: Map<*, *>, dir: File): Boolean {
        val objectId = recipe["objectID"] as? String ?: return false
        return try {
            dir.mkdirs()
            File(dir, objectId).writeText(mapToJson(recipe).toString(), Charsets.UTF_8)
            true
        } catch (e: IOException) {
            false
        }
    }

    @JvmStatic
    fun getRecipeById(context: Context, objectId: String?): HashMap<String, Any?>? {
        if (objectId.isNullOrEmpty()) return null
        return readRecipeFile(File(getRecipeFileCacheDir(context), objectId))
    }

    @JvmStatic
    fun loadCachedRecipes(context: Context): ArrayList<HashMap<String, Any?>> {
        val recipes = ArrayList<HashMap<String, Any?>>()
        getRecipeFileCacheDir(context).listFiles()?.forEach { file -> readRecipeFile(file)?.let { recipes.add(it) } }
        return recipes
    }

    private fun readRecipeFile(file: File): HashMap<String, Any?>? {
        if (!file.isFile) return null
        return try {
            jsonToMap(JSONObject(file.readText(Charsets.UTF_8)))
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun deleteCacheFile(context: Context, objectId: String?): Boolean =
        objectId != null && File(getRecipeFileCacheDir(context), objectId).delete()

    /** The server's list of the cached recipes (newRecipesList), sent back with the next sync. */
    @JvmStatic
    fun saveRecipesList(recipesList: JSONObject?, context: Context) {
        val editor = context.getSharedPreferences("appVariables", Context.MODE_PRIVATE).edit()
        if (recipesList == null) editor.remove("recipesList") else editor.putString("recipesList", recipesList.toString())
        editor.commit()
    }

    @JvmStatic
    fun loadRecipesList(context: Context): JSONObject? {
        val stored = context.getSharedPreferences("appVariables", Context.MODE_PRIVATE)
            .getString("recipesList", null) ?: return null
        return try {
            JSONObject(stored)
        } catch (e: JSONException) {
            null
        }
    }

    // ---- files ----

    /** A file of that name in the app's cache directory. */
    @JvmStatic
    fun getCacheFile(context: Context, name: String): File = File(context.cacheDir, name)

    @JvmStatic
    fun deleteFromCache(context: Context, name: String): Boolean = getCacheFile(context, name).delete()

    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()

    /** Where a picked or photographed image waits for upload; [small] is its resized copy. */
    @JvmStatic
    fun getTempImageFile(context: Context, small: Boolean): File =
        File(context.cacheDir, if (small) "temp_image_small.jpg" else "temp_image.jpg")

    /** The user's own photo file of earlier versions. */
    @JvmStatic
    fun getUsersImageFile(context: Context): File = File(context.filesDir, "userImage.jpg")

    /** Files to share with other apps (FileProvider's cache path). */
    @JvmStatic
    fun getShareDir(context: Context): File = File(context.cacheDir, "share").apply { mkdirs() }

    @JvmStatic
    fun copyUriToFile(context: Context, uri: Uri?, path: String): Boolean {
        if (uri == null) return false
        return try {
            val input = context.contentResolver.openInputStream(uri) ?: return false
            input.use { source -> FileOutputStream(path).use { source.copyTo(it) } }
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun encodeFileToBase64(file: File?): String? {
        if (file == null || !file.isFile) return null
        return try {
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun hasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    // ---- local copies of photos, by storage id ----

    private fun imageFile(context: Context, storageId: String?, small: Boolean): File =
        File(File(context.filesDir, "images").apply { mkdirs() }, if (small) "${storageId}_small.jpg" else "$storageId.jpg")

    /**
     * Keeps a local copy of a photo under its storage id, until the server has its own: the
     * full-size copy with [saveMedium], else the thumbnail.
     */
    @JvmStatic
    fun cacheImage(context: Context, image: File, imageId: String, saveMedium: Boolean): Boolean {
        return try {
            image.copyTo(imageFile(context, imageId, !saveMedium), true)
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Keeps [file] as the local thumbnail of the photo. */
    @JvmStatic
    fun storeImageFile(context: Context, file: File, storageId: String): Boolean =
        cacheImage(context, file, storageId, false)

    /** The local copy of a photo ([small] for the thumbnail), or null when there is none. */
    @JvmStatic
    fun getCachedImagePath(context: Context, storageId: String?, small: Boolean): String? {
        val file = imageFile(context, storageId, small)
        return if (file.isFile) file.absolutePath else null
    }

    @JvmStatic
    fun deleteCachedImage(context: Context, storageId: String?) {
        imageFile(context, storageId, true).delete()
        imageFile(context, storageId, false).delete()
    }

    // ---- dialogs and toasts ----

    /** The activity behind a wrapped context, which dialogs need for their window. */
    @JvmStatic
    fun unwrapContext(context: Context): Context {
        var current = context
        while (current !is Activity && current is ContextWrapper && current.baseContext != null) {
            current = current.baseContext
        }
        return if (current is Activity) current else context
    }

    @JvmStatic
    fun showMessage(context: Context, message: String?) {
        AlertDialog.Builder(unwrapContext(context)).setMessage(message).setPositiveButton("OK", null).show()
    }

    @JvmStatic
    fun showDialog(context: Context, title: String?, message: String?) {
        val builder = AlertDialog.Builder(unwrapContext(context)).setMessage(message).setPositiveButton("OK", null)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        builder.show()
    }

    /** A message whose OK runs [listener]; it cannot be cancelled, so the listener always runs. */
    @JvmStatic
    fun showAlertDialog(context: Context, title: String?, message: String?, listener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(unwrapContext(context)).setMessage(message)
            .setPositiveButton("OK", listener).setCancelable(false)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        builder.show()
    }

    @JvmStatic
    fun showConfirmDialog(
        context: Context, title: String?, message: String?, confirmText: String?,
        listener: DialogInterface.OnClickListener?
    ) {
        val builder = AlertDialog.Builder(unwrapContext(context)).setMessage(message)
            .setPositiveButton(confirmText, listener).setNegativeButton("Annuleren", null)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        builder.show()
    }

    @JvmStatic
    fun showUnknownError(context: Context) {
        showMessage(context, "Er is een onbekende fout opgetreden. Probeer het later nog eens.")
    }

    /** Offers the Play Store when a link needs a newer version of the app. */
    @JvmStatic
    fun showUpdateDialog(activity: Activity) {
        AlertDialog.Builder(unwrapContext(activity))
            .setMessage("Deze functie wordt niet ondersteund door deze versie van de app. Update de app om deze te gebruiken.")
            .setPositiveButton("Updaten") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
                intent.setPackage("com.android.vending")
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    showMessage(activity, "Automatisch updaten is niet mogelijk. U kunt de app zelf updaten in Google Play.")
                }
            }
            .setNegativeButton("Annuleren", null)
            .show()
    }

    /**
     * A progress dialog with one button that runs [listener]: "Annuleren" with [cancelButton],
     * else "OK". The caller keeps it and dismisses it when the reply arrives.
     */
    @JvmStatic
    fun showProgressDialog(
        context: Context, title: String?, message: String?, listener: DialogInterface.OnClickListener?,
        cancelable: Boolean, cancelButton: Boolean
    ): AlertDialog {
        val dialogContext = unwrapContext(context)
        val layout = LinearLayout(dialogContext)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        val padding = pxFromDp(dialogContext, 20)
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(dialogContext))
        val text = TextView(dialogContext)
        text.text = message
        text.setPadding(padding, 0, 0, 0)
        setTextSizeAndFont(dialogContext, text, 16f, false)
        layout.addView(text)
        val builder = AlertDialog.Builder(dialogContext).setView(layout).setCancelable(cancelable)
            .setPositiveButton(if (cancelButton) "Annuleren" else "OK", listener)
        if (!title.isNullOrEmpty()) builder.setTitle(title)
        return builder.show()
    }

    @JvmStatic
    fun showToastShort(context: Context, message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToastLength(context: Context, message: String?, duration: Int) {
        Toast.makeText(context, message, duration).show()
    }

    @JvmStatic
    fun showToastWithGravity(context: Context, message: String?, duration: Int, gravity: Int) {
        val toast = Toast.makeText(context, message, duration)
        toast.setGravity(gravity, 0, 0)
        toast.show()
    }

    @JvmStatic
    fun copyToClipboard(context: Context, label: String?, text: String?): Boolean {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        return true
    }

    @JvmStatic
    fun formatCurrency(amount: Double): String = NumberFormat.getCurrencyInstance(Locale("nl", "NL")).format(amount)

    // ---- sizes ----

    private var smallestWidthDp = 0
    private var shortSidePx = 0

    /** Reads the screen's size classes once; hasTabletLayout and isSmallScreen use them. */
    @JvmStatic
    fun initDisplayMetrics(context: Context) {
        val resources = context.resources
        smallestWidthDp = resources.configuration.smallestScreenWidthDp
        shortSidePx = minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
    }

    /** initDisplayMetrics when a restarted process opens a screen other than the loading screen. */
    @JvmStatic
    fun refreshIfNeeded(context: Context) {
        if (smallestWidthDp == 0) initDisplayMetrics(context)
    }

    @JvmStatic
    fun hasTabletLayout(context: Context?): Boolean {
        context?.let { refreshIfNeeded(it) }
        return smallestWidthDp >= 600
    }

    /** Low-resolution screens get the smaller images and placeholders. */
    @JvmStatic
    fun isSmallScreen(context: Context?): Boolean {
        context?.let { refreshIfNeeded(it) }
        return shortSidePx < 720
    }

    /** Phones stay upright; tablet layouts may turn. */
    @JvmStatic
    fun lockPortrait(activity: Activity) {
        if (!hasTabletLayout(activity)) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun pxFromDp(context: Context?, dp: Int): Int = (dp * density(context) + 0.5f).toInt()

    @JvmStatic
    fun pxToDp(context: Context?, px: Int): Int = (px / density(context) + 0.5f).toInt()

    private fun density(context: Context?): Float =
        (context?.resources ?: Resources.getSystem()).displayMetrics.density

    // ---- colours and fonts ----

    private const val ACCENT_COLOR_HEX = "#E65100"

    @JvmStatic
    fun getAccentColor(): Int = Color.parseColor(ACCENT_COLOR_HEX)

    @JvmStatic
    fun getAccentColorHex(): String = ACCENT_COLOR_HEX

    /** The colour of body text. */
    @JvmStatic
    fun getBlackColor(): Int = Color.parseColor("#333333")

    @JvmStatic
    fun getLatoLightFont(context: Context): Typeface? = ResourcesCompat.getFont(context, R.font.lato_light)

    /** Lato bold, or the text font: Lato regular, light with the thin-font setting. */
    @JvmStatic
    fun applyFont(context: Context?, textView: TextView?, bold: Boolean) {
        if (context == null || textView == null) return
        val font = if (bold) R.font.lato_bold else if (isUseThinFont(context)) R.font.lato_light else R.font.lato_regular
        textView.typeface = ResourcesCompat.getFont(context, font)
    }

    @JvmStatic
    fun applyFontToViews(context: Context?, bold: Boolean, vararg views: View?) {
        for (view in views) applyFont(context, view as? TextView, bold)
    }

    @JvmStatic
    fun applyRegularFont(context: Context?, vararg views: View?) {
        applyFontToViews(context, false, *views)
    }

    /** Font Awesome on a text of icon characters, solid or regular. */
    @JvmStatic
    fun applyIconFont(context: Context, textView: TextView, solid: Boolean) {
        textView.typeface = ResourcesCompat.getFont(context, if (solid) R.font.fa_solid_900_v6 else R.font.fa_regular_400_v6)
    }

    @JvmStatic
    fun setTextSizeAndFont(context: Context?, textView: TextView, sizeSp: Float, bold: Boolean) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        applyFont(context, textView, bold)
    }

    // ---- recipe rows ----

    private const val ROW_ID = 800
    private const val SHARED_ICON_ID = 807
    private const val HEAD_ICON_ID = 809
    private const val PHOTO_ID = 811
    private const val COOKBOOK_ICON_ID = 812
    private const val DELETE_BUTTON_ID = 813
    private const val DIVIDER_ID = 814
    private const val SIMILAR_BUTTON_ID = 815
    private const val TITLE_ID = 816
    private const val SUBTITLE_ID = 817
    private const val SELECT_ICON_ID = 818
    private const val ICONS_ID = 819
    private const val TEXTS_ID = 820

    // flags: the screen type (SearchActivity's searchType) plus 0x4 for the recipe header of the
    // detail screen, 0x8 for its edit mode
    private const val FLAG_HEADER = 0x4
    private const val FLAG_EDIT = 0x8

    /**
     * Adds a row per recipe of [results] to [container] (at most [pageSize], 0 for all): a
     * RelativeLayout with id 800 and the recipe map as tag, clicks going to [listener]. Unless
     * [recipesOnly], the first entry is the header with the total resultCount. Sets the count
     * text [countTextId] and answers {resultCount, startResultsAt}, both as numeric strings.
     */
    @JvmStatic
    fun buildRecipeListView(
        context: Context, listener: View.OnClickListener?, container: ViewGroup, results: List<*>,
        reset: Boolean, startAt: Int, pageSize: Int, countTextId: Int, flags: Int, recipesOnly: Boolean,
        filterChanged: Boolean
    ): Hashtable<String, String> {
        var resultCount = 0
        var added = 0
        for ((index, entry) in results.withIndex()) {
            val item = entry as? Map<*, *> ?: continue
            if (!recipesOnly && index == 0) {
                resultCount = (item["resultCount"] as? String)?.toIntOrNull() ?: 0
                continue
            }
            if (pageSize > 0 && added >= pageSize) break
            container.addView(createRecipeRow(context, listener, item, flags),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (flags and FLAG_HEADER == 0) {
                // a line under each row; removed with the row, found by the recipe's objectID
                val divider = View(context)
                divider.id = DIVIDER_ID
                divider.tag = item["objectID"]
                divider.setBackgroundColor(Color.parseColor("#DDDDDD"))
                container.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(context, 1)))
            }
            added++
        }
        if (recipesOnly) resultCount = added
        val start = if (reset) 0 else startAt
        if (countTextId != 0) {
            val countView = container.rootView.findViewById<TextView>(countTextId)
            if (countView != null) {
                countView.visibility = View.VISIBLE
                countView.text = if (resultCount == 0) "geen recepten" else if (resultCount == 1) "1 recept" else "$resultCount recepten"
                if (countView is CustomTextView) countView.applyFormatting()
            }
        }
        val result = Hashtable<String, String>()
        result["resultCount"] = resultCount.toString()
        result["startResultsAt"] = (start + added).toString()
        return result
    }

    private fun createRecipeRow(context: Context, listener: View.OnClickListener?, recipe: Map<*, *>, flags: Int): RelativeLayout {
        val header = flags and FLAG_HEADER != 0
        val row = RelativeLayout(context)
        row.id = ROW_ID
        row.tag = recipe
        row.setOnClickListener(listener)
        row.setBackgroundColor(Color.WHITE)
        val padding = pxFromDp(context, 10)
        row.setPadding(padding, padding, padding, padding)

        val photoSize = pxFromDp(context, if (header) 100 else 60)
        val photo = ImageView(context)
        photo.id = PHOTO_ID
        photo.scaleType = ImageView.ScaleType.CENTER_CROP
        // only the detail header opens the photos; in lists the row takes the tap
        if (header) photo.setOnClickListener(listener)
        val photoParams = RelativeLayout.LayoutParams(photoSize, photoSize)
        photoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        photoParams.addRule(RelativeLayout.CENTER_VERTICAL)
        row.addView(photo, photoParams)

        val icons = LinearLayout(context)
        icons.id = ICONS_ID
        icons.tag = flags
        icons.orientation = LinearLayout.HORIZONTAL
        icons.gravity = Gravity.CENTER_VERTICAL
        icons.addView(createIcon(context, SHARED_ICON_ID, "\uf0c1", if (header) listener else null, recipe))
        icons.addView(createIcon(context, COOKBOOK_ICON_ID, "\uf02d", if (header) listener else null, recipe))
        if (flags and 0x200 != 0) {
            // own cookbook: the star makes a selected recipe the cookbook's photo
            icons.addView(createIcon(context, HEAD_ICON_ID, "\uf005", listener, recipe))
        }
        if (flags and (0x200 or 0x800) != 0) {
            icons.addView(createIcon(context, SELECT_ICON_ID, "", null, recipe))
        } else if (!header && !isPublicType(flags)) {
            icons.addView(createIcon(context, SIMILAR_BUTTON_ID, "\uf002", listener, recipe))
        }
        val iconsParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        iconsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        iconsParams.addRule(RelativeLayout.CENTER_VERTICAL)
        row.addView(icons, iconsParams)

        val texts = LinearLayout(context)
        texts.id = TEXTS_ID
        texts.orientation = LinearLayout.VERTICAL
        val title = TextView(context)
        title.id = TITLE_ID
        title.setTextColor(getBlackColor())
        setTextSizeAndFont(context, title, if (header) 20f else 17f, header)
        texts.addView(title)
        val subtitle = TextView(context)
        subtitle.id = SUBTITLE_ID
        subtitle.setTextColor(Color.GRAY)
        setTextSizeAndFont(context, subtitle, 13f, false)
        texts.addView(subtitle)
        val textsParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textsParams.addRule(RelativeLayout.RIGHT_OF, PHOTO_ID)
        textsParams.addRule(RelativeLayout.LEFT_OF, ICONS_ID)
        textsParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textsParams.leftMargin = padding
        row.addView(texts, textsParams)

        if (!header) {
            // shown by a swipe over the row (SearchActivity); a direct child of the row
            val delete = TextView(context)
            delete.id = DELETE_BUTTON_ID
            delete.tag = recipe
            delete.text = "\uf1f8"
            applyIconFont(context, delete, true)
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            delete.setTextColor(Color.WHITE)
            delete.setBackgroundColor(Color.parseColor("#D32F2F"))
            delete.gravity = Gravity.CENTER
            delete.setOnClickListener(listener)
            delete.visibility = View.GONE
            val deleteParams = RelativeLayout.LayoutParams(pxFromDp(context, 70), ViewGroup.LayoutParams.MATCH_PARENT)
            deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            deleteParams.addRule(RelativeLayout.ALIGN_TOP, TEXTS_ID)
            deleteParams.addRule(RelativeLayout.ALIGN_BOTTOM, TEXTS_ID)
            row.addView(delete, deleteParams)
        }

        bindRecipeView(context, row)
        return row
    }

    private fun createIcon(context: Context, id: Int, glyph: String, listener: View.OnClickListener?, recipe: Map<*, *>): TextView {
        val icon = TextView(context)
        icon.id = id
        icon.tag = recipe
        icon.text = glyph
        applyIconFont(context, icon, true)
        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        icon.setTextColor(getAccentColor())
        val padding = pxFromDp(context, 8)
        icon.setPadding(padding, padding, padding, padding)
        if (listener != null) icon.setOnClickListener(listener)
        return icon
    }

    /** Shows a row's recipe (its tag) again: name, categories, photo and the state icons. */
    @JvmStatic
    fun bindRecipeView(context: Context, row: View) {
        val recipe = row.tag as? Map<*, *> ?: return
        val flags = row.findViewById<View>(ICONS_ID)?.tag as? Int ?: 0

        val title = row.findViewById<TextView>(TITLE_ID) ?: return
        val name = getRecipeName(recipe)
        if (name.isEmpty() && flags and FLAG_EDIT != 0) {
            title.text = "Tik hier om een naam in te voeren"
            title.setTextColor(Color.GRAY)
        } else {
            title.text = name
            title.setTextColor(getBlackColor())
        }
        val categories = (recipe["soortGerecht"] as? String ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val subtitle = row.findViewById<TextView>(SUBTITLE_ID) ?: return
        subtitle.text = categories.joinToString(", ")
        subtitle.visibility = if (categories.isEmpty()) View.GONE else View.VISIBLE

        val small = isSmallScreen(context)
        val loading = if (small) R.drawable.wordtgeladen150 else R.drawable.wordtgeladen198
        val noImage = if (small) R.drawable.geenafbeelding150 else R.drawable.geenafbeelding198
        row.findViewById<ImageView>(PHOTO_ID)?.load(getRecipeImageUrl(context, recipe) ?: noImage) {
            placeholder(loading)
            error(noImage)
        }

        val selected = recipe["selected"] == "1"
        for (id in intArrayOf(SHARED_ICON_ID, COOKBOOK_ICON_ID, HEAD_ICON_ID, SELECT_ICON_ID, SIMILAR_BUTTON_ID, DELETE_BUTTON_ID)) {
            val icon = row.findViewById<TextView>(id) ?: continue
            icon.tag = recipe
            when (id) {
                SHARED_ICON_ID -> icon.visibility = if (recipe["openbaar"] == "1") View.VISIBLE else View.GONE
                COOKBOOK_ICON_ID -> icon.visibility = if (recipe["inKookboek"] == "1") View.VISIBLE else View.GONE
                HEAD_ICON_ID -> {
                    icon.visibility = if (selected) View.VISIBLE else View.INVISIBLE
                    icon.setTextColor(if (recipe["head"] == "1") getAccentColor() else Color.LTGRAY)
                }
                SELECT_ICON_ID -> icon.text = if (selected) "\uf14a" else "\uf0c8"
            }
        }
    }
}
