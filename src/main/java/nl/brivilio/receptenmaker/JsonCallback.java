/*
 * Callback interface whose single method is handed an org.json JSONObject.
 */
package nl.brivilio.receptenmaker;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonLoaded(JSONObject json);
}
