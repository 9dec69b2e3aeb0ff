/*
 * Application subclass that, at process start, sets up the keychain, Firebase, ML Kit, analytics,
 * recipe sync and the recipe API, registers the Font Awesome icon module, and listens for a local
 * broadcast that logs the user out. It also serves as Coil's singleton image-loader factory. It
 * keeps a JSON map that is read from and written to the "appVariables" preferences and cached in a
 * field after the first load. The logout receiver clears user settings and keychain entries, then
 * starts LoginActivity as a fresh task.
 */
package nl.brivilio.receptenmaker;

import coil3.ImageLoader;
import coil3.SingletonImageLoader;
import coil3.request.CachePolicy;
import coil3.request.ImageRequestsKt;
import recipe.api.RecipeApi;
import recipes.RecipeSync;
import app.security.keychain.Analytics;
import app.security.keychain.SecureKeychain;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import org.json.JSONException;
import org.json.JSONObject;

public final class App extends Application implements SingletonImageLoader.Factory {

    /**
     * Null until first loaded or set; it stays null while the stored text fails to parse, so each
     * later call tries the parse again.
     */
    private JSONObject cachedConfigUrlMap;

    @Override
    public ImageLoader newImageLoader(Context context) {
        // The loader is built from the application context, so it holds no reference to the
        // context Coil passes in; crossfade is off and disk caching is on.
        Context appContext = getApplicationContext();
        // A file's last-modified time is part of its cache key: the photo screens write each new
        // photo to the same file, and each read must see the file as it is now.
        return ImageRequestsKt.addLastModifiedToFileCacheKey(
                ImageRequestsKt.crossfade(new ImageLoader.Builder(appContext), false), true)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build();
    }

    /**
     * Returns the cached map and loads it from preferences only on the first call; on a parse
     * error the stack trace is printed and null is returned.
     */
    public final JSONObject getConfigUrlMap()
    {
        if (this.cachedConfigUrlMap == null)
        {
            SharedPreferences globalPreferences = this.getSharedPreferences("appVariables", MODE_PRIVATE);
            String configUrlMapString = globalPreferences.getString("configUrlMap", "");

            if (configUrlMapString != null)
            {
                try
                {
                    this.cachedConfigUrlMap = new JSONObject(configUrlMapString);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return this.cachedConfigUrlMap;
    }

    /**
     * Replaces the cache first, then writes the object's JSON text back under the same key;
     * configUrlMap must not be null, because toString is called on it.
     */
    public final void setConfigUrlMap(JSONObject configUrlMap)
    {
        this.cachedConfigUrlMap = configUrlMap;

        SharedPreferences globalPreferences = this.getSharedPreferences("appVariables", MODE_PRIVATE);
        SharedPreferences.Editor globalPreferencesEditor = globalPreferences.edit();
        globalPreferencesEditor.putString("configUrlMap", configUrlMap.toString());
        // commit writes synchronously on the calling thread, so the value is stored when this
        // method returns.
        globalPreferencesEditor.commit();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The keychain is set up first, before the logout receiver that removes keychain entries
        // is registered.
        SecureKeychain.INSTANCE.init(this);
        // Analytics needs the default FirebaseApp; this returns the one FirebaseInitProvider made,
        // or makes it where no provider ran before onCreate.
        FirebaseApp.initializeApp(this);
        // The QR scanner needs ML Kit's context; as above, this returns the one MlKitInitProvider
        // made, or makes it.
        MlKitContext.initializeIfNeeded(this);
        Analytics.INSTANCE.init();
        RecipeSync.INSTANCE.init(this);
        RecipeApi.INSTANCE.init(this);

        // Collection is turned off only when the flag reports enabled; otherwise it stays as init
        // left it.
        if (FeatureFlags.INSTANCE.isEnabled()) {
            Analytics.INSTANCE.disableCollection();
        }

        Iconify.with(new FontAwesomeModule());

        // On every broadcast with the action registered below, this wipes the stored user data and
        // sends the user to the login screen.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Remove all user-related data

                RecipeHelper.clearUserSettings(context);

                // Only these five keychain keys are removed; any other key stays.
                SecureKeychain.remove("user");
                SecureKeychain.remove("username");
                SecureKeychain.remove("email");
                SecureKeychain.remove("password");
                SecureKeychain.remove("loggedIn");

                // Redirect to login view

                Intent startLoginActivity = new Intent(context, LoginActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context such as
                // this Application; CLEAR_TASK drops every activity in that task, so back cannot
                // return to a logged-in screen.
                startLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The extra reuses the broadcast's action name as a boolean flag for LoginActivity
                // to read.
                startLoginActivity.putExtra("actionWithInvalidCredentials", true);
                startActivity(startLoginActivity);
            }
        };

        // Registered on the process-wide LocalBroadcastManager and never unregistered here, so it
        // stays active for the life of the process; only broadcasts sent through
        // LocalBroadcastManager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("actionWithInvalidCredentials"));
    }
}
