/*
 * Sends the receivedObject request for a recipe code from a background thread. ignoreDuplicate
 * goes as "1" or "0", and the reply reaches MenuActivity.onResponse as callback type 9.
 */
package nl.brivilio.receptenmaker

import java.util.HashMap

class ReceivedObjectRequest (private val ignoreDuplicate: Boolean, private val receptCode: String?, private val activity: MenuActivity) : Runnable {
    override fun run() {
        val postParameters = HashMap<String, Any?>()
        postParameters["function"] = "receivedObject"
        postParameters["ignoreDuplicate"] = if (ignoreDuplicate) "1" else "0"
        postParameters["receptCode"] = receptCode
        RecipeHelper.postWithDefaults(activity, activity, postParameters, 9)
    }
}
