/*
 * Runs on a background thread after a file-cache retrieval. It writes each returned recipe map to
 * the cache directory and deletes cached files that are absent from the new recipes list. It saves
 * that list only when every write succeeded, and for callback type 17 it sends a completion
 * broadcast. MenuActivity.onResponse builds this object from the server list, whose first entry
 * may carry the new recipes list.
 */
package nl.brivilio.receptenmaker

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File

class FileCacheUpdater(
    private val list: ArrayList<HashMap<String, Any?>>,
    private val cacheDir: File,
    private val activity: MenuActivity,
    private val newRecipesList: HashMap<String, Any?>?,
    private val callbackType: Int
) : Runnable {
    override fun run() {
        // indexList counts every entry, including the skipped first one, so the logs report
        // indexList - 1. For example, a list of 4 entries logs 3 objects.
        var indexList = 0
        var allObjectsSaved = true
        // the first entry carries the new recipes list and is not cached
        for (resultsObject in list) {
            if (indexList != 0) {

                DebugLogger.logWithValue("did put item in cache", resultsObject["objectID"])

                // One failed save is enough to block the list save at the end, but the remaining
                // entries are still written.
                if (!RecipeHelper.saveMapToFile(resultsObject, cacheDir)) {
                    allObjectsSaved = false
                }
            }
            indexList++
        }

        // remove cached files that are not in the new recipes list
        val filesArray = RecipeHelper.getRecipeFileCacheDir(activity).listFiles()
        if (filesArray != null) {
            val newKeys: Set<String>? = newRecipesList?.keys
            for (file in filesArray) {
                // The file name, prefixed with "object_", is looked up among the list's keys. A
                // file named 123 is kept only when the key object_123 exists. When newRecipesList
                // is null, every cached file is deleted.
                val strKey = "object_" + file.name
                val delete = newKeys == null || !newKeys.contains(strKey)
                if (delete) {
                    DebugLogger.logInfo("removing file from cache " + file.name)
                    RecipeHelper.deleteCacheFile(activity, file.name)
                }
            }
        }

        if (allObjectsSaved) {
            DebugLogger.logInfo("objects changed in cache: " + if (indexList != 0) indexList - 1 else 0)
            // the recipes list is only saved when every object was cached
            RecipeHelper.saveRecipesList(if (newRecipesList != null) RecipeHelper.mapToJson(newRecipesList) else null, activity)
        } else {
            DebugLogger.logInfo(
                "tried to update " + (if (indexList != 0) indexList - 1 else 0) + " objects in cache, but some failed."
            )
        }

        // Type 17 comes from RetrieveObjectsRequest when withSearch is true. This broadcast sends
        // success true whatever the value of allObjectsSaved.
        if (callbackType == 17) {
            val intent = Intent("didUpdateFileCacheForSearchResults")
            intent.putExtra("success", true)
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        }
    }
}
