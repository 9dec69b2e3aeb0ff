package app.security.keychain;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
    public static final int MAX_NAME_LENGTH = 8;
    private static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public final void init() {
        firebaseAnalytics = Q3.a_2.a(P3.c_2.a);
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
        Q3.b_2 builder = new Q3.b_2();
        builder.b("content_type", type);
        String itemIdKey = "item_id";
        builder.b(itemIdKey, id);
        Bundle bundle = builder.a();

        firebaseAnalytics.logEvent("select_content", bundle);
    }

    public static final void logScreenView(String name) {
        String screenNameKey = "screen_name";
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        Q3.b_2 builder = new Q3.b_2();
        builder.b(screenNameKey, name);
        String screenClassKey = "screen_class";
        builder.b(screenClassKey, name);
        Bundle bundle = builder.a();
        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public static final void logSearch(String searchTerm) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        Q3.b_2 builder = new Q3.b_2();
        String searchTermKey = "search_term";
        builder.b(searchTermKey, searchTerm);
        Bundle bundle = builder.a();
        firebaseAnalytics.logEvent("search", bundle);
    }

    public static final void logShare(String type, String id) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        Q3.b_2 builder = new Q3.b_2();
        String contentTypeKey = "content_type";
        builder.b(contentTypeKey, type);
        String itemIdKey = "item_id";
        builder.b(itemIdKey, id);
        Bundle bundle = builder.a();
        firebaseAnalytics.logEvent("share", bundle);
    }

    public static final void logSignUp() {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        Q3.b_2 builder = new Q3.b_2();
        builder.b("method", "app");
        Bundle bundle = builder.a();
        firebaseAnalytics.logEvent("sign_up", bundle);
    }

    public static final void logEvent(String event, String value) {
        FirebaseAnalytics firebaseAnalytics = Analytics.firebaseAnalytics;
        Q3.b_2 builder = new Q3.b_2();
        String valueKey = "value";
        builder.b(valueKey, value);
        Bundle bundle = builder.a();
        firebaseAnalytics.logEvent(event, bundle);
    }
}
