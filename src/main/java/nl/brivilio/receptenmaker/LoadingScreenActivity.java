/*
 * Runs the start-up screen: it fetches the app configuration from the server, sometimes answering
 * first from a cached copy, and then opens the menu when logged in or the login screen otherwise.
 * requestConfig resets the shared counters and flags and starts a background load, onResponse
 * records each reply, and checkLoadingComplete decides once the expected reply count is reached.
 * An unsupported-version reply leads to an update dialog; a failed reply leads to a retry dialog
 * whose button starts a fresh request cycle. Before loading, onCreate runs one-time migrations and
 * cache clean-ups, and afterwards it records a deep link from shared text or the launch URI.
 */
package nl.brivilio.receptenmaker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowInsetsCompat;

import dev.chrisbanes.insetter.Insetter;
import dev.chrisbanes.insetter.Side;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies from RecipeHelper.loadRecipeList arrive through the ResponseCallback interface in
 * onResponse.
 */
public class LoadingScreenActivity extends AppCompatActivity implements ResponseCallback {

    /**
     * Set by the first failed reply of a cycle so that later failures in the same cycle show no
     * second dialog.
     */
    private boolean requestFailed = false;
    /**
     * Loading counts as complete when responsesReceived equals this; each requestConfig call sets
     * it to 1.
     */
    private int expectedResponses = 0;
    private int responsesReceived = 0;
    private int errorCode;
    /**
     * Set by a Retry tap or an unsupported-version reply; checkLoadingComplete then shows the
     * error dialog instead of moving on, and requestConfig clears it again.
     */
    private boolean retryRequested;

    /**
     * Set in onCreate when a deep link was saved, so the login screen is asked to show its sign-in
     * alert.
     */
    private boolean showSignInAlert;
    /**
     * Marks errorCode when the server reports an unsupported version; any other value, including
     * 0, gives the connection dialog.
     */
    private int unsupportedVersionCode = 2;

    /**
     * Acts only on an exact match, so with expectedResponses at 1, a second reply that pushes the
     * count to 2 triggers nothing.
     */
    private void checkLoadingComplete() {
        if (!isFinishing()) {
            if (responsesReceived == expectedResponses) {
                if (retryRequested) {
                    showErrorDialog();
                } else {
                    navigateToNextScreen();
                }
            }
        }
    }

    private void navigateToNextScreen() {
        if (!isFinishing()) {
            if (retryRequested) {
                // Reached from the Retry button: starts a new cycle without the cache, which also
                // clears retryRequested.
                requestConfig(false, false);
            } else {
                if (RecipeHelper.isLoggedIn(this)) {
                    Intent intent = new Intent(this, MenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("proceedAfterLoadingOrLogin", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundle = new Bundle();

                    // The pending-item keys are removed from the settings here, and the login
                    // screen is told to show its sign-in alert instead.
                    if (showSignInAlert) {
                        bundle.putBoolean("showBeforeActionSignInAlert", true);

                        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                        editor.remove("loadAppSpecificType");
                        editor.remove("loadAppSpecificId");
                        editor.commit();
                    }

                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                // Closes this screen with no transition animation, so the next screen appears in
                // place of the splash.
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    private void requestConfig(boolean isFreshCall, boolean includeCachedResults) {
        retryRequested = false;
        requestFailed = false;

        errorCode = 0;

        // Each call resets the cycle to expect one reply, even while an earlier call's thread is
        // still loading.
        expectedResponses = 1;
        responsesReceived = 0;

        // Loading runs on a new thread; the result comes back through onResponse.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String configUrl = RecipeHelper.getBaseUrl(LoadingScreenActivity.this) + "app/config.php" + "?os=android&version=11.1.1&serverVersion=27";
                SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
                String deviceID = prefs.getString("deviceID", null);
                // A device ID exists only after an earlier config reply stored one, so the first
                // run sends none.
                if (deviceID != null) {
                    configUrl += "&deviceID=" + deviceID;
                }
                // Callback id 1 routes the reply to the config branch of onResponse; the cache
                // file name matches the one checked in loadCachedConfig and deleted in onCreate.
                RecipeHelper.loadRecipeList(LoadingScreenActivity.this, LoadingScreenActivity.this, configUrl, "item", 1,
                        RecipeHelper.getCacheFile(LoadingScreenActivity.this, "config+.xml"), null, includeCachedResults, 10000);
            }
        }).start();
    }

    private void showErrorDialog() {
        if (errorCode == unsupportedVersionCode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
            builder.setMessage("De geïnstalleerde versie van deze app wordt niet langer ondersteund.")
                    .setTitle("Fout")
                    .setPositiveButton("Updaten", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=nl.brivilio.receptenmaker"));
                                intent.setPackage("com.android.vending");

                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // The closing update dialog no longer finishes the activity;
                                // this notice does once it is closed.
                                ((Dialog) dialog).setOnDismissListener(null);
                                AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(LoadingScreenActivity.this));
                                builder.setTitle("Geen mogelijkheid tot updaten");
                                builder.setMessage("Automatisch updaten is niet mogelijk. U kunt de app zelf updaten in Google Play.");
                                builder.setNegativeButton("OK", null);
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface notice) {
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
            Dialog dialog = builder.create();
            // Tapping the button also dismisses the dialog, so the activity finishes once the store
            // opened; without the store, the notice above finishes it when closed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecipeHelper.unwrapContext(this));
            builder.setMessage("Er kon geen verbinding worden gemaakt met de server.")
                    .setTitle("Fout")
                    .setPositiveButton("Opnieuw proberen", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The flag makes navigateToNextScreen start a new request instead of
                            // leaving this screen.
                            retryRequested = true;
                            navigateToNextScreen();
                        }
                    });
            Dialog dialog = builder.create();
            // Only cancelling, such as pressing Back, finishes the activity; tapping Retry
            // dismisses without cancelling, so the screen stays open for the new attempt.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
    }

    private void loadCachedConfig() {
        File configFile = RecipeHelper.getCacheFile(this, "config+.xml");
        if (configFile != null && configFile.exists()) {
            // With a cached copy, two loads run: one that may answer from the cache and one fresh
            // one. The second call resets the counters again, so whichever reply arrives first
            // completes loading and the later one finds the count past 1.
            requestConfig(false, true);
            requestConfig(true, false);
        } else {
            requestConfig(false, false);
        }
    }

    @Override
    public void onResponse(HashMap response, int callbackId) {
        if (callbackId == 1) {
            // Config
            if (response.get("status").equals("ok")) {
                ArrayList dataList = (ArrayList) response.get("list");
                JSONObject configUrlMap = new JSONObject();

                boolean unsupportedVersion = false;
                // Each item is a name/value pair; every pair, including status and deviceID, also
                // goes into the JSON map.
                for (int i = 0; i < dataList.size(); i++) {
                    HashMap configItem = (HashMap) dataList.get(i);

                    String name = (String) configItem.get("name");
                    String value = (String) configItem.get("value");

                    if (name.equals("status") && value.equals("unsupportedVersion")) {
                        unsupportedVersion = true;
                    } else if (name.equals("deviceID")) {
                        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
                        editor.putString("deviceID", value);
                        editor.commit();
                    }

                    try {
                        configUrlMap.put(name, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The unsupported-version path keeps the previous config map and, through
                // retryRequested and errorCode, makes checkLoadingComplete show the update dialog.
                if (unsupportedVersion) {
                    errorCode = unsupportedVersionCode;
                    retryRequested = true;
                } else {
                    ((App) getApplication()).setConfigUrlMap(configUrlMap);
                }

                // Counted only for an ok reply; a failed reply leaves the count at 0, so
                // checkLoadingComplete does not move on and the error dialog stays.
                responsesReceived++;
            } else {
                // Shows only one error dialog per request cycle; requestConfig clears the flag. A
                // reply that already led on to the next screen leaves no dialog.
                if (!requestFailed && !isFinishing()) {
                    requestFailed = true;
                    showErrorDialog();
                }
            }
        }

        checkLoadingComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as the AndroidX splash API
        // requires.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // A launcher tap that lands on top of an existing task just closes this activity, so the
        // task resumes where it was instead of restarting the loading flow.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w("", "Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        RecipeHelper.initDisplayMetrics(this);
        RecipeHelper.lockPortrait(this);
        RecipeHelper.refreshIfNeeded(this);

        setContentView(R.layout.loading_screen);
        // Pads the background image below the status bar and clear of display cutouts at the top
        // and sides.
        Insetter.builder()
                .padding(WindowInsetsCompat.Type.statusBars(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.TOP)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.LEFT)
                .padding(WindowInsetsCompat.Type.displayCutout(), Side.RIGHT)
                .applyToView(findViewById(R.id.backgroundImageView));

        SharedPreferences oldLoginPrefs = getSharedPreferences("lastlogin", MODE_PRIVATE);
        // Runs only while the old "lastlogin" preferences still hold both user and password, so
        // the migration happens once; missing fields are written as empty strings.
        if (oldLoginPrefs.contains("user") && oldLoginPrefs.contains("password")) {
            // Move stored credentials out of the old preferences
            String user = oldLoginPrefs.getString("user", "");
            String password = oldLoginPrefs.getString("password", "");
            String username = oldLoginPrefs.getString("username", "");
            String email = oldLoginPrefs.getString("email", "");

            app.security.keychain.SecureKeychain.write("user", user);
            app.security.keychain.SecureKeychain.write("password", password);
            app.security.keychain.SecureKeychain.write("username", username);
            app.security.keychain.SecureKeychain.write("email", email);
            // Marks the user as logged in under the keychain's keys.
            app.security.keychain.SecureKeychain.write("loggedIn", "1");

            SharedPreferences.Editor oldPrefsEditor =  oldLoginPrefs.edit();
            oldPrefsEditor.clear();
            oldPrefsEditor.commit();

            // The stored user photo is deleted at the same time as the old login data.
            File userPhotoFile = RecipeHelper.getUsersImageFile(this);
            userPhotoFile.delete();
        }

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Deletes the cached config once for settings below version 3, before loadCachedConfig, so
        // that launch skips the cache and loads only from the server.
        if (settings.getInt("forceOnlineUpdateVersion", 0) < 3) {
            RecipeHelper.deleteFromCache(this, "config+.xml");

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("forceOnlineUpdateVersion", 3);
            editor.commit();
        }

        if (!settings.getBoolean("didClearOldImageCache", false)) {
            File cachedImageDirectory = new File(getCacheDir(),"uil-images");
            if (cachedImageDirectory.exists()) {
                RecipeHelper.deleteRecursively(cachedImageDirectory);
            }

            // Falls back to internal storage when external files storage is unavailable.
            File cachedImages = getExternalFilesDir (null);
            if (cachedImages != null ) {
                cachedImages = new File(cachedImages, "image-cache");
            } else {
                cachedImages = new File(getFilesDir(), "image-cache");
            }

            if (cachedImages.exists()) {
                RecipeHelper.deleteRecursively(cachedImages);
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("didClearOldImageCache", true);
            // The flag is written with apply, so the write finishes in the background, while the
            // other settings here use commit.
            editor.apply();
        }

        // Runs after the clean-ups above so that a deleted config cache is not read.
        loadCachedConfig();

        boolean userStartedAppFirstTime = false;
        SharedPreferences.Editor editor = settings.edit();
        // An ID of 0 means none has been stored yet, so this branch marks the first start; a
        // negative random number is negated, for example -42 becomes 42.
        if (settings.getInt("uniqueID", 0) == 0) {
            int uniqueId = new Random().nextInt();
            if (uniqueId < 0) {
                uniqueId *= -1;
            }

            editor.putInt("uniqueID", uniqueId);
            userStartedAppFirstTime = true;
        }
        // Written on every launch, so the flag is true only on the launch that created the ID.
        editor.putBoolean("userStartedAppFirstTime", userStartedAppFirstTime);
        editor.commit();

        showSignInAlert = false;
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                DebugLogger.logWithValue("text", text);
                // If no word contains "://", the whole shared text is kept as the link.
                String[] words = text.split(" ");
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    // Take the first word that looks like a URL
                    if (word.contains("://")) {
                        text = word;
                        break;
                    }
                }

                DebugLogger.logWithValue("foundUrl", text);

                if (text.contains("http") && !text.contains("receptenmaker://")) {
                    text = "receptenmaker://" + text;
                }

                text = text.replaceAll("https://", "");
                text = text.replaceAll("http://", "");

                // The parsed link is stored with the source "openAppLink", and the flag makes the
                // login screen show its sign-in alert when the user is not logged in.
                RecipeHelper.saveLoadSource(this, RecipeHelper.parseDeepLink(text), "openAppLink");

                showSignInAlert = true;
            }
        }

        Uri uri = getIntent().getData();
        if (uri != null) {
            String uriString = uri.toString();
            if (uriString.length() > "receptenmaker://".length() && uriString.substring(0, "receptenmaker://".length()).equals("receptenmaker://")) {
                RecipeHelper.saveLoadSource(this, RecipeHelper.parseDeepLink(uriString), "openAppLink");

                showSignInAlert = true;
            }
        }
    }
}
