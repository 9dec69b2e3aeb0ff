/*
 * Robolectric tests that drive SettingsActivity, LimitReachedDialog and MBFcmListenerService
 * against a local StandInServer. Each test first sets up an account: a guest from
 * createAnonymousUser, the seeded demo login via InfoScreensJobsTest.demo, or keychain values
 * written directly. It then opens settings and waits until the getSettings reply has filled the
 * notification row. From there it taps rows by their title and answers the latest AlertDialog with
 * press or enter, which idle the main looper after each step. Outcomes are checked on the server's
 * account records, on SecureKeychain and on SharedPreferences. Here call posts from a background
 * thread and leaves the status check to its callers.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.security.keychain.SecureKeychain;
import stubserver.StandInServer;

/** The settings screen, the subscription dialog and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Started in setUp and stopped only after every activity has been torn down.
     */
    private StandInServer server;
    /**
     * Holds every controller built by start, so tearDown can take each through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Each activity is taken through its full teardown, then the looper is idled so queued
        // work finishes before the server stops.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    @Test
    public void aGuestCreatesAnAccountAndCanThenLogInWithIt() {
        guest();
        SettingsActivity a = settings();
        // For a guest, logging out first warns that no account exists yet; "Nee" keeps the guest
        // logged in.
        click(a, "Uitloggen");
        assertTrue(message().startsWith("Je hebt nog geen account ingesteld."));
        press(DialogInterface.BUTTON_NEGATIVE);

        click(a, "Account aanmaken");
        // "kok!" is refused because of the "!". After the refusal is confirmed, the following
        // enter calls give username, password and email in turn.
        enter("kok!");
        assertEquals("Enkel letters, cijfers en spaties zijn toegestaan in een gebruikersnaam.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        enter("Nieuwe Kok");
        enter("geheim123");
        enter("kok@example.com");
        TestSupport.idleMainUntil(() -> message().startsWith("De account gegevens zijn opgeslagen."), 10000);
        assertEquals("Nieuwe Kok", SecureKeychain.read("username"));
        // The new account must accept a real login with the MD5 of its password.
        assertEquals("ok", call("function", "login", "username", "Nieuwe Kok", "password", RecipeHelper.md5Hex("geheim123")).get("status"));
        // The password row appears only once the account is saved and the list is rebuilt.
        TestSupport.idleMainUntil(() -> row(a, "Wachtwoord wijzigen") != null, 10000);
    }

    @Test
    public void changePasswordChecksTheOldOneLocallyAndTheNewOneLogsIn() {
        InfoScreensJobsTest.demo();
        SettingsActivity a = settings();
        click(a, "Wachtwoord wijzigen");
        // A wrong current password is rejected by comparing against the hash stored in the
        // keychain.
        enter("fout1234");
        assertEquals("Je huidige wachtwoord is incorrect.", message());

        click(a, "Wachtwoord wijzigen");
        enter("demo1234");
        enter("nieuw123");
        enter("nieuw123");
        TestSupport.idleMainUntil(() -> "Je wachtwoord is aangepast.".equals(message()), 10000);
        // Success rewrites the keychain hash. The server then accepts the new password and rejects
        // the old one.
        assertEquals(RecipeHelper.md5Hex("nieuw123"), SecureKeychain.read("password"));
        assertEquals("ok", call("function", "login", "username", "demo", "password", RecipeHelper.md5Hex("nieuw123")).get("status"));
        assertEquals("invalidCredentials", call("function", "login", "username", "demo", "password", RecipeHelper.md5Hex("demo1234")).get("status"));
    }

    @Test
    public void changeEmailToATakenOneShowsTheMessage() {
        // A second account is created first, so its address is already taken.
        assertEquals("ok", call("function", "createNewUser", "username", "ander", "email", "ander@example.com", "password", RecipeHelper.md5Hex("ander123")).get("status"));
        InfoScreensJobsTest.demo();
        SettingsActivity a = settings();
        click(a, "E-mailadres wijzigen");
        enter("demo1234");
        enter("ander@example.com");
        TestSupport.idleMainUntil(() -> "Het gekozen e-mailadres bestaat al.".equals(message()), 10000);
        // The refused change leaves the demo account's address unchanged on the server.
        assertEquals("demo@example.com", server.accountById("3").optString("email"));
    }

    @Test
    public void changeEmailChecksThePasswordAsItWasTyped() {
        // The password has leading and trailing spaces and is hashed with them. The email change
        // only goes through if the typed text, spaces included, matches that hash.
        String user = (String) call("function", "createNewUser", "username", "spatie", "email", "spatie@example.com", "password", RecipeHelper.md5Hex(" geheim1 ")).get("user");
        SecureKeychain.write("user", user);
        SecureKeychain.write("username", "spatie");
        SecureKeychain.write("password", RecipeHelper.md5Hex(" geheim1 "));
        SecureKeychain.write("loggedIn", "1");
        SettingsActivity a = settings();
        click(a, "E-mailadres wijzigen");
        enter(" geheim1 ");
        enter("nieuw@example.com");
        TestSupport.idleMainUntil(() -> "nieuw@example.com".equals(server.accountById(user).optString("email")), 10000);
    }

    @Test
    public void deleteAccountRemovesTheUserOnTheServerAndReturnsToLogin() {
        InfoScreensJobsTest.demo();
        SettingsActivity a = settings();
        click(a, "Account verwijderen");
        // Two confirmations in a row are needed before the account is deleted.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleMainUntil(() -> server.accountById("3") == null, 10000);
        // The user's recipes go with the account.
        assertTrue(server.recipes("3").isEmpty());

        // Settings hands off to the menu with doLogout and finishes. Starting that menu leads to
        // LoginActivity and clears loggedIn.
        Intent menu = shadowOf(a).getNextStartedActivity();
        assertTrue(menu.getBooleanExtra("doLogout", false));
        assertTrue(a.isFinishing());
        MenuActivity m = start(MenuActivity.class, menu);
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", SecureKeychain.read("loggedIn"));
    }

    @Test
    public void settingTogglesReachTheServer() {
        InfoScreensJobsTest.demo();
        Application app = ApplicationProvider.getApplicationContext();
        // The notification permission is granted up front; the refusal test answers the same
        // request with denied instead.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity a = settings();
        assertEquals("aan", subtitle(a, "Automatische bereidingsstappen"));
        click(a, "Automatische bereidingsstappen");
        TestSupport.idleMainUntil(() -> "uit".equals(subtitle(a, "Automatische bereidingsstappen")), 10000);
        // The server stores the toggle as "1", and RecipeHelper reports the same value locally.
        assertEquals("1", server.accountById("3").optString("dontUseAutomaticSteps"));
        assertTrue(RecipeHelper.isDontUseAutomaticSteps(a));

        assertEquals("aan", subtitle(a, "Nieuwe kookboeken"));
        click(a, "Nieuwe kookboeken");
        TestSupport.idleMainUntil(() -> "uit".equals(subtitle(a, "Nieuwe kookboeken")), 10000);
        // This toggle is kept on the server only, stored as "0" once it is off.
        assertEquals("0", server.accountById("3").optString("sendKookboekNotifications"));
    }

    @Test
    public void localTogglesAreKeptUnderTheNamesTheirReadersUse() {
        InfoScreensJobsTest.demo();
        SettingsActivity a = settings();
        click(a, "Stijl lettertype");
        assertEquals("slanker", subtitle(a, "Stijl lettertype"));
        // These toggles stay on the device; the RecipeHelper readers must see each new value right
        // after the tap.
        assertTrue(RecipeHelper.isUseThinFont(a));
        click(a, "Toon voedingswaarden");
        assertEquals("uit", subtitle(a, "Toon voedingswaarden"));
        assertTrue(RecipeHelper.isDontShowNutritionInfo(a));
        click(a, "Startscherm");
        assertEquals("Eigen kookboeken", subtitle(a, "Startscherm"));
        SharedPreferences settings = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("ownCookbooks", settings.getString("startScreen", ""));
        // The background path key carries the user id as a suffix. Resetting to the default must
        // remove that key.
        settings.edit().putString("backgroundImagePath_3", "menu.jpg").commit();
        click(a, "Standaard foto achtergrond menu instellen");
        assertFalse(settings.contains("backgroundImagePath_3"));
    }

    @Test
    public void aRefusedNotificationPermissionShowsTheDialogAndSavesNothing() {
        InfoScreensJobsTest.demo();
        SettingsActivity a = settings();
        click(a, "Tips, nieuws, updates");
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The permission result is delivered by hand as denied, since no system dialog runs here.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message().startsWith("Receptenmaker mag geen meldingen tonen."));
        // The refusal sends no setSetting request to the server.
        assertNull(server.lastRequest("setSetting"));
    }

    @Test
    public void theSubscriptionDialogOpensThePaymentLinkAndTheUserStaysUnpaid() {
        // Settings is opened with the intent that InfoScreensJobsTest.open gives for the menu item
        // 10.
        SettingsActivity a = settings(InfoScreensJobsTest.open(InfoScreensJobsTest.menu(controllers), 10));
        click(a, "Informatie over abonnementen");
        // The message may contain non-breaking spaces, so they are turned into plain spaces before
        // the price text is matched.
        assertTrue(message(), message().replace('\u00a0', ' ').contains("(je betaalt per jaar € 9,95)"));
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleMainUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent payment = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        // Payment opens in a browser via ACTION_VIEW, and the account stays unpaid until the
        // server marks it.
        assertTrue(payment.getDataString().startsWith(server.baseUrl() + "app/payment.php"));
        assertFalse(server.accountById("3").optBoolean("paid"));
    }

    @Test
    public void subscriptionTextsFollowTheTypeAndAGuestOnlyGetsTheAccountHint() {
        SettingsActivity a = settings(InfoScreensJobsTest.open(InfoScreensJobsTest.menu(controllers), 10));
        // The dialog is built directly on the settings activity so each type's text can be checked
        // in turn.
        LimitReachedDialog dialog = new LimitReachedDialog(a);
        dialog.showSubscriptionDialog(LimitReachedDialog.TYPE_OWN_COOKBOOKS);
        assertTrue(message().startsWith("Je kunt gratis 3 eigen kookboeken aanmaken. Door een abonnement"));
        dialog.showSubscriptionDialog(null);
        assertTrue(message().startsWith("Je zit aan het maximum aantal recepten"));
        // A null type gives the recipe-limit text, and a user with an account gets the subscribe
        // button.
        assertEquals("Abonnement starten", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // With an empty username the subscribers-only text ends with the account hint, and its
        // button only reads OK.
        SecureKeychain.write("username", "");
        dialog.showSubscriptionDialog(LimitReachedDialog.TYPE_ONLY_SUBSCRIBERS);
        assertTrue(message().endsWith("moet je een account instellen onder instellingen (zonder uit te loggen!)."));
        assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aPaidUserTurnsAutomaticRenewalOff() throws Exception {
        InfoScreensJobsTest.demo();
        server.setPaid("3", true);
        SettingsActivity a = settings();
        assertEquals("aan", subtitle(a, "Automatisch verlengen"));
        click(a, "Automatisch verlengen");
        // Turning renewal off goes through two dialogs: the first is answered "Nee", the second
        // confirmed.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleMainUntil(() -> "uit".equals(subtitle(a, "Automatisch verlengen")), 10000);
        assertFalse(server.accountById("3").optBoolean("renewal"));
    }

    @Test
    public void badInputIsRefusedLocallyWithoutARequest() {
        InfoScreensJobsTest.demo();
        SettingsActivity a = settings();
        click(a, "Wachtwoord wijzigen");
        enter("demo1234");
        // "kort" is four characters, under the minimum of six, so the check fails before any
        // request.
        enter("kort");
        assertEquals("Het wachtwoord moet minimaal zes karakters lang zijn.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        enter("nieuw123");
        enter("anders12");
        assertEquals("De ingevoerde wachtwoorden komen niet overeen.", message());

        click(a, "E-mailadres wijzigen");
        enter("demo1234");
        enter("geen-adres");
        assertEquals("Voer een geldig e-mailadres in.", message());
        // None of the three refusals sent an updateUser request.
        assertNull(server.lastRequest("updateUser"));
    }

    @Test
    public void aPushMessagePostsANotificationOnTheKookboekChannelAndANewTokenReachesTheServer() {
        InfoScreensJobsTest.demo();
        MBFcmListenerService service = Robolectric.setupService(MBFcmListenerService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Nieuw kookboek");
        data.put("message", "Bekijk Zomers genieten");
        // app_id becomes the notification id, which is why the notification is looked up under 7.
        data.put("app_id", "7");
        data.put("badge", "2");
        data.put("type", "kookboek");
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(7);
        assertEquals("notificationChannelKookboekId", n.getChannelId());
        assertEquals("Nieuw kookboek", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification starts LoadingScreenActivity.
        assertEquals(LoadingScreenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A new token is sent to the server for the logged-in user; the test polls until it is
        // stored.
        service.onNewToken("token-42");
        TestSupport.idleMainUntil(() -> "token-42".equals(server.accountById("3").optString("pushToken")), 10000);
    }

    // ---- helpers ----

    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume. The controller is kept for
        // tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** The settings screen once its getSettings reply is shown. */
    private SettingsActivity settings() {
        return settings(new Intent(ApplicationProvider.getApplicationContext(), SettingsActivity.class));
    }

    private SettingsActivity settings(Intent intent) {
        SettingsActivity a = start(SettingsActivity.class, intent);
        // the seed's accounts have the general notifications on; the row says so once getSettings answered
        TestSupport.idleMainUntil(() -> "aan".equals(subtitle(a, "Tips, nieuws, updates")), 10000);
        return a;
    }

    /** A guest account, stored as LoginActivity stores it. */
    private static void guest() {
        // Stores the server-made user id, password and username, plus loggedIn "1", so later
        // screens treat the device as logged in.
        HashMap<String, Object> reply = call("function", "createAnonymousUser");
        SecureKeychain.write("user", (String) reply.get("user"));
        SecureKeychain.write("password", (String) reply.get("password"));
        SecureKeychain.write("username", (String) reply.get("username"));
        SecureKeychain.write("loggedIn", "1");
    }

    /** A functions.php call through the app's RecipeHelper, as the app's screens make it. */
    private static HashMap<String, Object> call(String... fields) {
        HashMap<String, Object> post = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) post.put(fields[i], fields[i + 1]);
        AtomicReference<HashMap<String, Object>> reply = new AtomicReference<>();
        Context context = ApplicationProvider.getApplicationContext();
        // The post starts on its own thread while the main looper is idled, so a reply delivered
        // through the main thread can arrive. The status is returned unchecked for the caller to
        // test.
        new Thread(() -> RecipeHelper.postWithDefaults(context, (map, id) -> reply.set(map), post, 1)).start();
        TestSupport.idleMainUntil(() -> reply.get() != null, 10000);
        return reply.get();
    }

    /**
     * Adapter items are JSONObjects with title and subTitle. The result is null when no row has
     * the title, which the polling waits rely on.
     */
    private static JSONObject row(SettingsActivity a, String title) {
        ListAdapter adapter = ((ListView) a.findViewById(R.id.itemList)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject item = (JSONObject) adapter.getItem(i);
            if (title.equals(item.optString("title"))) return item;
        }
        return null;
    }

    private static String subtitle(SettingsActivity a, String title) {
        return row(a, title).optString("subTitle");
    }

    /** Taps the row as the list shows it. */
    private static void click(SettingsActivity a, String title) {
        ListView list = a.findViewById(R.id.itemList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((JSONObject) adapter.getItem(i)).optString("title"))) {
                // The row view is built by the adapter and its title text checked, so a mismatch
                // between data and the shown text fails here.
                View row = adapter.getView(i, null, list);
                assertEquals(title, ((TextView) row.findViewById(R.id.title)).getText().toString());
                row.performClick();
                // Idling after the click lets the dialogs and state changes the click posts take
                // effect before the caller checks them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        AlertDialog d = dialog();
        // Gives null when no dialog exists or the latest one is closed, so polling sees only a
        // message that is currently shown.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses a button of the showing dialog; its listener runs from the main looper. */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the showing input dialog and confirms it. */
    private static void enter(String text) {
        AlertDialog d = dialog();
        // Fills the first EditText in the dialog's views, depth first, then confirms with the
        // positive button.
        editText(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editText(View v) {
        // Depth-first search that returns the first EditText found, or null if the tree has none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
