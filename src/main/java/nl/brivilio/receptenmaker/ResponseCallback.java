/*
 * Callback for request results: a parameter map plus the integer tag of the request.
 */
package nl.brivilio.receptenmaker;

import java.util.HashMap;

public interface ResponseCallback {
    void onResponse(HashMap<String, Object> params, int tag);
}
