package nl.brivilio.receptenmaker;

import java.util.HashMap;

/**
 * Callbacks for a request's start, success and failure.
 */
public interface NetworkCallback {
    void onStarted();

    void onSuccess(HashMap params);

    void onFailure(HashMap params);
}
