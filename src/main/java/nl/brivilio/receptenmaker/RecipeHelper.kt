package nl.brivilio.receptenmaker

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Xml
import app.security.keychain.SecureKeychain
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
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
    var recipeArray: JSONArray? = null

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

    // ---- files ----

    /** A file of that name in the app's cache directory. */
    @JvmStatic
    fun getCacheFile(context: Context, name: String): File = File(context.cacheDir, name)
}
