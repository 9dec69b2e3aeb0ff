/*
 * Covers start-up and account handling under Robolectric against a local server: the loading
 * screen's routing (login, menu, store, retry), login online and offline, registration, guest
 * mode, password reset, invalid credentials and the licence dialogs. Tests create screens through
 * start, use next to wait for the intent a screen launches once the server has answered, and use
 * awaitMessage to wait for a showing dialog whose message contains some text. Results are checked
 * in SecureKeychain, the "settings" preferences, the App's config map and the requests the server
 * records. tearDown closes every started activity, idles the main looper, stops the server and
 * clears the FirebaseApp instances so none carries over into the next test.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import com.google.firebase.FirebaseApp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

/** The loading screen, log in, register, guest, forgot password, licences and invalid credentials. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountJobsTest {
    /**
     * The password hash the demo account's login request carries and the keychain holds;
     * logInWithTheDemoAccountOpensTheMenu expects it for the typed password "demo1234".
     */
    private static final String DEMO_MD5 = "6e9bece1914809fb8493146417e722f6";
    private StandInServer server;
    private Context ctx;
    /**
     * Every controller built by start, closed in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        ctx = ApplicationProvider.getApplicationContext();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.close();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    // ---- loading screen ----

    @Test
    public void newUserIsSentFromTheLoadingScreenToLogin() {
        // With nothing stored, the loading screen fetches the config, starts LoginActivity and
        // finishes.
        Activity loading = start(LoadingScreenActivity.class, new Intent(ctx, LoadingScreenActivity.class));
        assertEquals(LoginActivity.class.getName(), next(loading).getComponent().getClassName());
        assertTrue(loading.isFinishing());
        // The config's "search" entry is built on the server's base URL, which shows the config
        // came from this server.
        assertEquals(server.baseUrl() + "app/search.php", ((App) ctx).getConfigUrlMap().optString("search"));
        // A device ID is created on first start.
        assertNotNull(settings().getString("deviceID", null));
    }

    @Test
    public void oldLoginIsMovedIntoTheKeychainAndOpensTheMenu() {
        // A login kept in the older "lastlogin" preferences is moved into the keychain on start,
        // and the menu opens with "proceedAfterLoadingOrLogin" set.
        SharedPreferences old = ctx.getSharedPreferences("lastlogin", 0);
        old.edit().putString("user", "3").putString("password", DEMO_MD5).putString("username", "demo").commit();
        Activity loading = start(LoadingScreenActivity.class, new Intent(ctx, LoadingScreenActivity.class));
        Intent menu = next(loading);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("proceedAfterLoadingOrLogin", false));
        assertEquals("3", SecureKeychain.read("user"));
        // The moved key is removed from the old preferences, so the move happens only once.
        assertFalse(old.contains("user"));
    }

    @Test
    public void sharedRecipeLinkIsKeptForTheMenu() {
        signedInAsDemo();
        // A shared text with a recipe share link in it is parsed: the menu opens and the
        // "settings" preferences keep type "object" and ID "AB12" for it to load.
        Intent send = new Intent(ctx, LoadingScreenActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Bekijk mijn recept! Pannenkoeken " + RecipeHelper.getShareLink(ctx, "AB12"));
        Activity loading = start(LoadingScreenActivity.class, send);
        assertEquals(MenuActivity.class.getName(), next(loading).getComponent().getClassName());
        assertEquals("object", settings().getString("loadAppSpecificType", null));
        assertEquals("AB12", settings().getString("loadAppSpecificId", null));
    }

    @Test
    public void appLinkWithoutAccountAsksToLogInFirst() {
        // An app link opened without an account goes to login with "showBeforeActionSignInAlert"
        // set and stores nothing to load later.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("receptenmaker://object/AB12")).setClass(ctx, LoadingScreenActivity.class);
        Intent login = next(start(LoadingScreenActivity.class, view));
        assertTrue(login.getBooleanExtra("showBeforeActionSignInAlert", false));
        assertNull(settings().getString("loadAppSpecificType", null));
        // Starting LoginActivity with that intent shows the "Log eerst in" message.
        start(LoginActivity.class, login);
        awaitMessage("Log eerst in");
    }

    @Test
    public void unsupportedVersionOffersTheStoreAndCloses() throws Exception {
        // A minimum version of "99.0" is above the app's own, so the loading screen says the
        // version is no longer supported; its positive button starts an intent aimed at the store
        // app's package and finishes the screen.
        server.configItems().put("minimumVersion", "99.0");
        Activity loading = start(LoadingScreenActivity.class, new Intent(ctx, LoadingScreenActivity.class));
        awaitMessage("niet langer ondersteund").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.vending", shadowOf(loading).getNextStartedActivity().getPackage());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void serverDownShowsTheRetryDialogAndRetryLoadsAgain() throws Exception {
        // With the server down the loading screen shows a retry dialog and stays open.
        server.stop();
        Activity loading = start(LoadingScreenActivity.class, new Intent(ctx, LoadingScreenActivity.class));
        AlertDialog retry = awaitMessage("geen verbinding");
        assertFalse(loading.isFinishing());
        // A new server is started before Retry is clicked; the retried load then leads on to
        // login.
        server = TestSupport.startServer();
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), next(loading).getComponent().getClassName());
    }

    @Test
    public void aCachedConfigLeadsOnAndTheFreshRequestFailingAfterwardsShowsNoDialog() throws Exception {
        // A first full start stores the config so the next start has a cached copy.
        next(start(LoadingScreenActivity.class, new Intent(ctx, LoadingScreenActivity.class)));
        // a server that takes the fresh request and drops it once the cached config has been used
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // baseUrl now points at a socket that accepts connections and never answers, so the
            // fresh config request fails while the cached config is used.
            ctx.getSharedPreferences("appVariables", 0).edit().putString("baseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
            Activity loading = start(LoadingScreenActivity.class, new Intent(ctx, LoadingScreenActivity.class));
            assertEquals(LoginActivity.class.getName(), next(loading).getComponent().getClassName());
            // Accepts and closes each connection until the socket is closed at the end of the try
            // block; accept then throws and the thread ends.
            Thread dropper = new Thread(() -> {
                try {
                    while (true) silent.accept().close();
                } catch (java.io.IOException closed) {
                    // the test is over
                }
            });
            dropper.start();
            // Idles the main looper for about two seconds so the failing fresh request can finish;
            // the 5000 ms timeout is above that wait.
            long until = System.currentTimeMillis() + 2000;
            TestSupport.idleMainUntil(() -> System.currentTimeMillis() > until, 5000);
            assertTrue(loading.isFinishing());
            // The screen has already finished, so the failed request must not show a dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    // ---- log in ----

    @Test
    public void logInWithTheDemoAccountOpensTheMenu() {
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        // The welcome panel is shown before any choice is made.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginactivity_welcomePanel).getVisibility());
        fillLogin(login, "demo", "demo1234");
        assertEquals(MenuActivity.class.getName(), next(login).getComponent().getClassName());
        // The server receives the password hashed, not as typed.
        assertEquals(DEMO_MD5, server.lastRequest("login").get("password"));
        assertEquals("3", SecureKeychain.read("user"));
        assertTrue(RecipeHelper.isLoggedIn(ctx));
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        fillLogin(login, "demo", "fout");
        awaitMessage("wachtwoord is incorrect");
        assertFalse(RecipeHelper.isLoggedIn(ctx));
    }

    @Test
    public void offlineLoginChecksTheKeychain() {
        SecureKeychain.write("user", "3");
        SecureKeychain.write("username", "demo");
        SecureKeychain.write("password", DEMO_MD5);
        // No active network makes login check the keychain without a request.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        // "Demo" differs from the stored "demo" only in case and is still accepted.
        fillLogin(login, "Demo", "demo1234");
        assertEquals(MenuActivity.class.getName(), next(login).getComponent().getClassName());
        assertNull(server.lastRequest("login"));
        assertTrue(RecipeHelper.isLoggedIn(ctx));
    }

    // ---- register, guest, forgot ----

    @Test
    public void registerRefusesABadUsernameBeforeAnyRequest() {
        // "jan!" is refused on the device with a message about allowed characters, and no
        // createNewUser request is sent.
        fillSignup(start(LoginActivity.class, new Intent(ctx, LoginActivity.class)), "jan!", "jan@example.com");
        awaitMessage("Enkel letters, cijfers en spaties");
        assertNull(server.lastRequest("createNewUser"));
    }

    @Test
    public void registerWithATakenUsernameShowsTheServersAnswer() {
        // "demo" is taken; after the terms are accepted the server's answer is shown as it stands
        // and the user stays logged out.
        fillSignup(start(LoginActivity.class, new Intent(ctx, LoginActivity.class)), "demo", "nieuw@example.com");
        acceptTerms();
        awaitMessage("De gekozen gebruikersnaam bestaat al.");
        assertFalse(RecipeHelper.isLoggedIn(ctx));
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        fillSignup(login, "Jan Jansen", "jan@example.com");
        acceptTerms();
        // Closing the "registered" dialog opens the menu with "newUser" set.
        awaitMessage("Je bent geregistreerd").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent menu = next(login);
        assertTrue(menu.getBooleanExtra("newUser", false));
        // The keychain holds the new account's user ID and the MD5 hex of "geheim", the password
        // fillSignup always types.
        assertEquals(server.account("jan@example.com").getString("user"), SecureKeychain.read("user"));
        assertEquals(RecipeHelper.md5Hex("geheim"), SecureKeychain.read("password"));
        assertTrue(RecipeHelper.isLoggedIn(ctx));
    }

    @Test
    public void guestGetsAnAnonymousAccount() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        // Guest mode creates an account the server flags with guest "1"; the keychain gets an
        // empty username and no email key.
        login.findViewById(R.id.loginactivity_guestModeBtn).performClick();
        awaitMessage("Je kunt nu heel makkelijk").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MenuActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("1", server.accountById(SecureKeychain.read("user")).getString("guest"));
        assertEquals("", SecureKeychain.read("username"));
        assertFalse(SecureKeychain.hasKey("email"));
    }

    @Test
    public void forgotPasswordWithAnUnknownName() {
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        // The login form has to be opened first, since the forgot button is part of it.
        login.findViewById(R.id.loginactivity_loginBtn).performClick();
        login.findViewById(R.id.loginactivity_forgotBtn).performClick();
        ((TextView) login.findViewById(R.id.loginactivity_resetField)).setText("niemand");
        login.findViewById(R.id.loginactivity_submitReset).performClick();
        awaitMessage("niet bekend in ons systeem");
        // The reset request carries the typed name as "usernameOrEmail".
        assertEquals("niemand", server.lastRequest("forgot").get("usernameOrEmail"));
    }

    // ---- invalid credentials, licences ----

    @Test
    public void invalidCredentialsAtTheMenuClearTheKeychainAndOpenLogin() {
        signedInAsDemo();
        // The stored password is replaced by the hash of another password, so the server treats
        // the credentials as invalid.
        SecureKeychain.write("password", RecipeHelper.md5Hex("oud wachtwoord"));
        start(MenuActivity.class, new Intent(ctx, MenuActivity.class));
        // the menu's getConfiguration answers invalidCredentials, which MenuActivity broadcasts to App
        TestSupport.idleMainUntil(() -> !SecureKeychain.hasKey("user"), 10000);
        assertFalse(SecureKeychain.hasKey("password") || RecipeHelper.isLoggedIn(ctx));
        Intent login;
        // LoginActivity is started from the application context, and other intents may have been
        // started before it, so they are skipped until the login intent is found.
        do {
            login = shadowOf((Application) ctx).getNextStartedActivity();
        } while (!login.getComponent().getClassName().equals(LoginActivity.class.getName()));
        // Starting that login screen shows the "niet meer geldig" message.
        start(LoginActivity.class, login);
        awaitMessage("niet meer geldig");
    }

    @Test
    public void licenceListOpensALicenceText() {
        LoginActivity login = start(LoginActivity.class, new Intent(ctx, LoginActivity.class));
        login.findViewById(R.id.about).performClick();
        // About opens a list whose item 2 leads to the licence list; its first entry opens the
        // AndroidX licence.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Dialog list = ShadowDialog.getLatestDialog();
        ((ViewGroup) list.findViewById(R.id.listWrapper)).getChildAt(0).performClick();
        Dialog licence = ShadowDialog.getLatestDialog();
        assertEquals("Android Jetpack (AndroidX)", ((TextView) licence.findViewById(R.id.licenseTitle)).getText().toString());
        WebView text = licence.findViewById(R.id.licenseContents);
        // The licence text is shown in a WebView loaded through loadDataWithBaseURL.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("TERMS AND CONDITIONS FOR USE"));

        // a licence text is put in as it is, dollar signs and backslashes included
        HashMap<String, Object> item = new HashMap<>();
        item.put("title", "Voorbeeld");
        // "$1" and a backslash are characters that a regex replacement would treat specially; the
        // text must arrive unchanged.
        item.put("license", "Prijs $1, pad C:\\recepten");
        new LicenseDialog(login).showLicense(item);
        text = ShadowDialog.getLatestDialog().findViewById(R.id.licenseContents);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Prijs $1, pad C:\\recepten"));
    }

    // ---- helpers ----

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private SharedPreferences settings() {
        return ctx.getSharedPreferences("settings", 0);
    }

    /**
     * Writes the four keychain entries a completed login leaves, "loggedIn" included, without any
     * request.
     */
    private static void signedInAsDemo() {
        SecureKeychain.write("user", "3");
        SecureKeychain.write("username", "demo");
        SecureKeychain.write("password", DEMO_MD5);
        SecureKeychain.write("loggedIn", "1");
    }

    /** The next activity the screen starts, once the server's reply has arrived. */
    private static Intent next(Activity a) {
        // Waits with peek so the intent is not taken too early; getNextStartedActivity then
        // removes it.
        TestSupport.idleMainUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        return shadowOf(a).getNextStartedActivity();
    }

    private static AlertDialog awaitMessage(String part) {
        // Waits for the latest alert dialog to be showing with the text in its message, then
        // returns that dialog for button clicks.
        TestSupport.idleMainUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(part);
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fillLogin(LoginActivity login, String username, String password) {
        // The login button switches to the login form; the fields are filled before the action
        // button sends the request.
        login.findViewById(R.id.loginactivity_loginBtn).performClick();
        ((TextView) login.findViewById(R.id.loginactivity_usernameField)).setText(username);
        ((TextView) login.findViewById(R.id.loginactivity_passwordField)).setText(password);
        login.findViewById(R.id.loginactivity_actionBtn).performClick();
    }

    private static void fillSignup(LoginActivity login, String username, String email) {
        // Switches to the sign-up form and always types "geheim" as the password.
        login.findViewById(R.id.loginactivity_signupBtn).performClick();
        ((TextView) login.findViewById(R.id.loginactivity_usernameField)).setText(username);
        ((TextView) login.findViewById(R.id.loginactivity_passwordField)).setText("geheim");
        ((TextView) login.findViewById(R.id.loginactivity_signupEmailField)).setText(email);
        login.findViewById(R.id.loginactivity_actionBtn).performClick();
    }

    private static void acceptTerms() {
        // The latest dialog must be the "Voorwaarden" terms; its positive button accepts them so
        // registration goes on.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voorwaarden", shadowOf(terms).getTitle().toString());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
