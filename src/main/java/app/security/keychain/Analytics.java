package app.security.keychain;

import android.os.Bundle;

import com.google.firebase.Firebase;
import com.google.firebase.analytics.AnalyticsKt;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ParametersBuilder;

public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
    public static final int MAX_NAME_LENGTH = 8;
    private static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public final void init() {
        firebaseAnalytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
    }

    public final void disableCollection() {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    public static final void logLogin() {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        firebaseAnalytics.logEvent("login", null);
    }

    public static final void logSelectContent(String type, String id) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("content_type", type);
        String itemIdKey = "item_id";
        builder.param(itemIdKey, id);
        Bundle bundle = builder.getBundle();

        firebaseAnalytics.logEvent("select_content", bundle);
    }

    public static final void logScreenView(String name) {
        String screenNameKey = "screen_name";
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        ParametersBuilder builder = new ParametersBuilder();
        builder.param(screenNameKey, name);
        String screenClassKey = "screen_class";
        builder.param(screenClassKey, name);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public static final void logSearch(String searchTerm) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        ParametersBuilder builder = new ParametersBuilder();
        String searchTermKey = "search_term";
        builder.param(searchTermKey, searchTerm);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("search", bundle);
    }

    public static final void logShare(String type, String id) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        ParametersBuilder builder = new ParametersBuilder();
        String contentTypeKey = "content_type";
        builder.param(contentTypeKey, type);
        String itemIdKey = "item_id";
        builder.param(itemIdKey, id);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("share", bundle);
    }

    public static final void logSignUp() {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("method", "app");
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent("sign_up", bundle);
    }

    public static final void logEvent(String event, String value) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        ParametersBuilder builder = new ParametersBuilder();
        String valueKey = "value";
        builder.param(valueKey, value);
        Bundle bundle = builder.getBundle();
        firebaseAnalytics.logEvent(event, bundle);
    }
}
