/*
 * Asks the search endpoint from the loaded configuration for objects to put in the file cache,
 * sending the stored recipes list when there is one. The reply reaches MenuActivity.onResponse as
 * type 17 when withSearch is set and as type 15 otherwise, and those branches start
 * FileCacheUpdater.
 */
package nl.brivilio.receptenmaker

import java.util.HashMap
import org.json.JSONObject

class RetrieveObjectsRequest(
    private val recipesList: JSONObject?,
    private val activity: MenuActivity,
    private val userName: String?,
    private val withSearch: Boolean
) : Runnable {
    override fun run() {
        val postVariables = HashMap<String, Any>()
        if (recipesList != null) {
            postVariables["recipesList"] = recipesList
        }
        // The endpoint is the configuration's "search" value plus fixed query parameters, for
        // example <search>?os=android&version=27&function=retrieveObjectsForFileCache&user=u1. A
        // null user is written as the text "null" by the string template.
        val urlSearch: String = (activity.application as App).configUrlMap!!.optString("search") + "?os=android&version=27"
        RecipeHelper.loadRecipesFromServer(
            activity,
            activity,
            "$urlSearch&function=retrieveObjectsForFileCache&user=$userName",
            "object",
            if (withSearch) 17 else 15,
            null,
            null,
            false,
            // longer timeout after an earlier retrieval gave no objects
            if (activity.cacheUpdateFailed) 30000 else 10000,
            postVariables
        )
    }
}
