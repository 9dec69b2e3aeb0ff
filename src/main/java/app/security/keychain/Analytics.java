/*
 * Sends app events to Firebase Analytics through one shared static FirebaseAnalytics handle that
 * init() fills in. Each log method builds a Bundle of named parameters with ParametersBuilder and
 * passes it, with an event name, to logEvent. init() must run before any other call. The handle
 * starts null and every method dereferences it without a check.
 */
package app.security.keychain;

import android.os.Bundle;

import com.google.firebase.Firebase;
import com.google.firebase.analytics.AnalyticsKt;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ParametersBuilder;

public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
    public static final int MAX_NAME_LENGTH = 8;
    /**
     * The singleton's instance methods and all static log methods share this handle, and it stays
     * null until init() runs.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public final void init() {
        firebaseAnalytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
    }

    public final void disableCollection() {
        // Turns collection off on the shared handle, so it only has an effect after init() has set
        // that handle.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    public static final void logLogin() {
        // Passes a null bundle, so the login event carries no parameters.
        firebaseAnalytics.logEvent("login", null);
    }

    public static final void logSelectContent(String type, String id) {
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("content_type", type);
        builder.param("item_id", id);
        Bundle bundle = builder.getBundle();

        firebaseAnalytics.logEvent("select_content", bundle);
    }

    public static final void logScreenView(String name) {
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("screen_name", name);
        // The same name fills both screen_name and screen_class, so the two parameters always
        // match.
        builder.param("screen_class", name);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public static final void logSearch(String searchTerm) {
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("search_term", searchTerm);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("search", bundle);
    }

    public static final void logShare(String type, String id) {
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("content_type", type);
        builder.param("item_id", id);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("share", bundle);
    }

    public static final void logSignUp() {
        ParametersBuilder builder = new ParametersBuilder();
        // The method parameter is fixed to app rather than taken from the caller.
        builder.param("method", "app");
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("sign_up", bundle);
    }

    public static final void logEvent(String event, String value) {
        ParametersBuilder builder = new ParametersBuilder();
        // The caller picks the event name, and its one parameter is always keyed value.
        builder.param("value", value);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent(event, bundle);
    }
}
