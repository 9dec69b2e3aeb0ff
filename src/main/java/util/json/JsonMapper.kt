package util.json

import org.json.JSONArray
import org.json.JSONObject

object JsonMapper {
    /**
     * Numbers keep the type the parser gave them (Int, Long, Double), so callers can test for the
     * type they expect. Nested objects become maps, arrays lists, JSON null null.
     */
    fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = toValue(json.opt(key))
        }
        return map
    }

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { toValue(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
