/*
 * Drives the cookbook screens end to end against a StandInServer with user 3 signed in: creating,
 * filling, editing, renaming, deleting, sharing, limiting and sorting cookbooks, plus the
 * long-press, tab, offline and picker rules. setUp starts the server, signs in through signIn and
 * marks the list screen's one-time notices as seen. Each test starts activities through start,
 * which records their controllers so tearDown can close them before the server stops. Helpers find
 * shown views, dialogs and started intents by waiting in TestSupport.idleMainUntil with a
 * 10-second bound, and book reads the server's stored cookbook JSON to check what a screen saved.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/** Cookbooks: KookboekenActivity's tabs, picker, sorting and menus, and SearchActivity's cookbook modes. */
@RunWith(RobolectricTestRunner.class)
public class CookbookJobsTest {
    /**
     * Stored as the seed user's password whenever the test signs in as user 3; it is passed as it
     * stands and never computed here.
     */
    private static final String DEMO_MD5 = "6e9bece1914809fb8493146417e722f6";
    private StandInServer server;
    /**
     * Every activity started through start is added here so tearDown can close each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        signIn(server);
        Context ctx = ApplicationProvider.getApplicationContext();
        // the list screen's one-time notices (what's new, notification question) stay away
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("updatedNoticeShownVersion", 18)
                .putBoolean("didRequestPermissionForNotifications", true).commit();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) c.close();
        // Idling after closing lets whatever the closed activities posted to the main looper run
        // while the server is still up.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    // ---- jobs ----

    @Test
    public void createCookbookAddTwoRecipesFromTheDetailPickerAndOpenIt() {
        KookboekenActivity books = cookbooks(true);
        books.findViewById(R.id.view_addCookbook).performClick();
        // The add button starts SearchActivity instead of creating the cookbook in place; the rest
        // of the test follows this intent's kookboekID extra.
        Intent edit = next(books);
        assertEquals(0x342, edit.getIntExtra("type", 0));
        SearchActivity search = start(SearchActivity.class, edit);
        // an untitled cookbook asks for its name at once
        Dialog rename = dialog("Naam kookboek:");
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("Weekmenu");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast signals that the name was saved; book then reads the subtitle back from user
        // 3's cookbooks on the server.
        TestSupport.idleMainUntil(() -> "Naam opgeslagen".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        String bookId = edit.getStringExtra("kookboekID");
        assertEquals("Weekmenu", book(bookId).optString("subtitle"));

        // Each recipe takes the same route: its detail screen, grid item 4, the picker that item
        // starts, and the Weekmenu tile.
        for (String recipeId : new String[]{"106", "107"}) {
            ItemDetailActivity detail = start(ItemDetailActivity.class,
                    new Intent(ApplicationProvider.getApplicationContext(), ItemDetailActivity.class).putExtra("objectID", recipeId));
            TestSupport.idleMainUntil(() -> ItemDetailActivity.getRecipe(detail) != null, 10000);
            ((GridView) detail.findViewById(R.id.action_grid)).performItemClick(null, 4, 4); // "in kookboek zetten"
            KookboekenActivity picker = start(KookboekenActivity.class, next(detail));
            // Started from a detail screen, the picker hides its tabs.
            assertEquals(View.GONE, picker.findViewById(R.id.layout_tabs).getVisibility());
            tile(picker, "Weekmenu").performClick();
            // The picker finishes itself once the recipe has been added.
            TestSupport.idleMainUntil(picker::isFinishing, 10000);
            // the detail screen hears which cookbooks hold its recipe now
            TestSupport.idleMainUntil(() -> "Doordeweeks, Weekmenu".equals(ItemDetailActivity.getRecipe(detail).get("kookboekenForDisplay")), 10000);
        }
        // The stored array keeps the recipes in the order they were added, 106 then 107.
        assertEquals("[\"106\",\"107\"]", book(bookId).optJSONArray("recipes").toString());

        // A new KookboekenActivity is started so the list is read again and includes Weekmenu.
        books = cookbooks(true);
        tile(books, "Weekmenu").performClick();
        Intent open = next(books);
        assertEquals(0x142, open.getIntExtra("type", 0));
        SearchActivity opened = start(SearchActivity.class, open);
        shown(opened, "Pasta pesto");
        shown(opened, "Omelet");
        shown(opened, "2 recepten");
        // The openedOwnKookboek request may arrive after the list is shown, so it is awaited
        // before its kookboekId is compared.
        TestSupport.idleMainUntil(() -> server.lastRequest("openedOwnKookboek") != null, 10000);
        assertEquals(bookId, server.lastRequest("openedOwnKookboek").get("kookboekId"));
    }

    @Test
    public void editCookbookSetsThePhotoAndSavesTheSelectionOnLeaving() {
        SearchActivity edit = editMode("Doordeweeks");
        View omelet = row(edit, "Omelet");
        // The row's child with id 809 sets that recipe as the cookbook's photo; the server stores
        // it as headRecept at once, before any save.
        omelet.findViewById(809).performClick();
        TestSupport.idleMainUntil(() -> "107".equals(book("203").optString("headRecept")), 10000);
        row(edit, "Pasta pesto").performClick(); // untick
        // Leaving with unsaved changes asks whether to save them; confirming sends setKookboek
        // with the remaining selection.
        edit.getOnBackPressedDispatcher().onBackPressed();
        ((AlertDialog) dialog("Wil je de wijzigingen opslaan?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainUntil(edit::isFinishing, 10000);
        // Only 107 remains, since Pasta pesto was unticked.
        assertEquals("[\"107\"]", book("203").optJSONArray("recipes").toString());
        assertTrue(server.lastRequest("setKookboek").get("selectedRecepten").contains("107"));
    }

    @Test
    public void renameAndDeleteInEditMode() {
        SearchActivity edit = editMode("Doordeweeks");
        shown(edit, "naam wijzigen").performClick();
        Dialog rename = dialog("Naam kookboek:");
        // The rename dialog starts out filled with the current title.
        assertEquals("Doordeweeks", ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).getText().toString());
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("Snel");
        ((AlertDialog) rename).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainUntil(() -> "Snel".equals(book("203").optString("subtitle")), 10000);

        shown(edit, "verwijderen").performClick();
        ((AlertDialog) dialog("Alle recepten blijven behouden")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainUntil(edit::isFinishing, 10000);
        // Deleting removes the cookbook on the server; Doordeweeks was user 3's only cookbook, so
        // the list ends up empty.
        assertTrue(server.cookbooks("3").isEmpty());
    }

    @Test
    public void sharedCookbookReachesAnotherUsersTabThroughItsLink() throws Exception {
        KookboekenActivity books = cookbooks(true);
        longPress(tile(books, "Doordeweeks"));
        shownIn(dialog("Wijzigen"), "Delen").performClick();
        // Sharing gives the cookbook a kookboekCode on the server; waitFor polls book until the
        // code is non-empty.
        String code = waitFor(() -> book("203").optString("kookboekCode"));
        Dialog share = dialog("Het kookboek is nu gedeeld via:");
        // The public link is the server's base URL, then object/, then the code.
        String link = server.baseUrl() + "object/" + code;
        shownIn(share, "Het kookboek is nu gedeeld via:\n" + link);
        shownIn(share, "Delen via social media").performClick();
        Intent chooser = next(books);
        // The chooser wraps the send intent in EXTRA_INTENT; that intent's EXTRA_TEXT is the
        // message handed to the other user below.
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Bekijk mijn kookboek! Doordeweeks " + link, message);

        // another user hands the message to the app, which asks receivedObject and opens the cookbooks on the
        // other users' tab, where the received one stands
        post(hashMap("function", "createNewUser", "username", "vriend", "email", "vriend@example.com", "password", "abc"));
        // Switching the keychain to the new account's id, name and password makes the following
        // requests come from that user.
        logIn(server.account("vriend").getString("user"), "vriend", "abc");
        // The message arrives as an ACTION_SEND aimed at LoadingScreenActivity; the loading screen
        // starts the menu, and the menu starts the cookbook screen flagged for the other users'
        // tab.
        Activity loading = start(LoadingScreenActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, message)
                .setClass(ApplicationProvider.getApplicationContext(), LoadingScreenActivity.class));
        Activity menu = start(MenuActivity.class, next(loading));
        Intent other = next(menu);
        assertTrue(other.getBooleanExtra("showOtherUsersTabOnOpen", false));
        KookboekenActivity theirs = start(KookboekenActivity.class, other);
        tile(theirs, "Doordeweeks").performClick();
        // Tapping the received tile sends receivedObject with the code taken from the link.
        assertEquals(code, server.lastRequest("receivedObject").get("receptCode"));
        Intent open = next(theirs);
        assertEquals(0x182, open.getIntExtra("type", 0));
        SearchActivity shared = start(SearchActivity.class, open);
        shown(shared, "Pasta pesto");
        // "kookboek verwijderen" takes it off the friend's list only
        shown(shared, "kookboek verwijderen").performClick();
        ((AlertDialog) dialog("Wil je dit kookboek verwijderen?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleMainUntil(shared::isFinishing, 10000);
        // Removing it empties only the friend's received list; the owner's cookbook is still
        // there.
        assertEquals(0, server.account("vriend").getJSONArray("received").length());
        assertEquals(1, server.cookbooks("3").size());

        // the owner copies the address, then stops sharing
        logIn("3", "demo", DEMO_MD5);
        longPress(tile(books, "Doordeweeks"));
        shownIn(dialog("Delen beheren"), "Delen beheren").performClick();
        shownIn(dialog("Kope\u00ebr adres"), "Kope\u00ebr adres").performClick();
        dialog("Het adres is naar je klembord gekopie\u00ebrd");
        ClipboardManager clipboard = (ClipboardManager) books.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is exactly the link built above.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(tile(books, "Doordeweeks"));
        shownIn(dialog("Delen beheren"), "Delen beheren").performClick();
        shownIn(dialog("Delen uitschakelen"), "Delen uitschakelen").performClick();
        TestSupport.idleMainUntil(() -> "Delen uitgeschakeld".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        // Stopping sharing sets openbaar to 0 in the stored cookbook.
        assertEquals("0", book("203").optString("openbaar"));
    }

    @Test
    public void pastTheLimitANewCookbookOpensTheSubscriptionDialog() throws Exception {
        // With a limit of 1 and user 3 already owning one cookbook, the add button must refuse.
        server.configuration().put("cookbooksLimit", 1);
        KookboekenActivity books = cookbooks(true);
        books.findViewById(R.id.view_addCookbook).performClick();
        Dialog limit = dialog("eigen kookboeken aanmaken");
        shownIn(limit, "Abonnement starten");
        // No activity is started and the server still holds one cookbook, so nothing was created.
        assertNull(shadowOf(books).peekNextStartedActivity());
        assertEquals(1, server.cookbooks("3").size());
    }

    @Test
    public void sortKeysOrderTheOwnTab() {
        KookboekenActivity books = cookbooks(true);
        books.findViewById(R.id.view_addCookbook).performClick(); // a second, untitled cookbook
        // Only the intent is taken off the queue; SearchActivity is not started, yet the untitled
        // cookbook appears in the list as (naamloos).
        next(books);
        // Each row holds a sort label and two titles in the order it must produce: z-a puts
        // Doordeweeks first, a-z puts (naamloos) first. The a-z pass runs last, so its key is the
        // one checked afterwards.
        for (String[] sort : new String[][]{{"Naam z-a", "Doordeweeks", "(naamloos)"}, {"Naam a-z", "(naamloos)", "Doordeweeks"}}) {
            books.findViewById(R.id.button_sort).performClick();
            // The sort list is built after the click, so the test waits for the view and its
            // adapter.
            TestSupport.idleMainUntil(() -> books.findViewById(R.id.sortKeys) != null
                    && ((ListView) books.findViewById(R.id.sortKeys)).getAdapter() != null, 10000);
            ListView keys = books.findViewById(R.id.sortKeys);
            // The label's position comes from the adapter, so the click does not depend on where
            // the key sits in the list.
            int position = ((SelectableListAdapter) keys.getAdapter()).getPosition(sort[0]);
            keys.performItemClick(null, position, position);
            // Waiting for both titles ensures the reordered list is on screen before its order is
            // read.
            TestSupport.idleMainUntil(() -> find(books.findViewById(R.id.mainLayout), sort[1]) != null
                    && find(books.findViewById(R.id.mainLayout), "Doordeweeks") != null, 10000);
            List<String> order = texts(books.findViewById(R.id.mainLayout));
            // texts walks the view tree depth first, so comparing indexOf values compares
            // positions in that order.
            assertTrue(order.toString(), order.indexOf(sort[1]) < order.indexOf(sort[2]));
        }
        // The last choice, a-z, is both sent with getKookboekenUser and kept in the settings
        // preferences.
        assertEquals("sortNameAsc", server.lastRequest("getKookboekenUser").get("sortKey"));
        assertEquals("sortNameAsc", books.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("sortKookboekenUserKey", ""));
    }

    // ---- rules and error paths ----

    @Test
    public void pressAndHoldShowsTheMenuWithoutOpeningTheCookbook() {
        KookboekenActivity books = cookbooks(true);
        View tile = tile(books, "Doordeweeks");
        // A real touch sequence is used here instead of performLongClick: down, one second of
        // looper time so the long press fires, then up.
        long down = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tile.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        dialog("Wijzigen");
        // The up event after the long press must not count as a tap that opens the cookbook.
        assertNull(shadowOf(books).peekNextStartedActivity());
    }

    @Test
    public void generalTabOpensAnAuthorsRecipesAndOtherUsersTabExplainsEmptiness() {
        // Passing false opens the general tab, whose tiles open an author's recipes.
        KookboekenActivity books = cookbooks(false);
        tile(books, "Receptenmaker").performClick();
        Intent open = next(books);
        assertEquals(290, open.getIntExtra("type", 0));
        assertEquals("1", ((HashMap<?, ?>) open.getSerializableExtra("filter")).get("otherDataUserId"));
        shown(start(SearchActivity.class, open), "Pannenkoeken");

        // view_tab3 opens the other users' tab, which for user 3 is empty and shows an explanation
        // and a help button.
        books.findViewById(R.id.view_tab3).performClick();
        shown(books, "Je hebt nog geen kookboeken van andere gebruikers toegevoegd");
        books.findViewById(R.id.helpButton).performClick();
        dialog("Houd je vinger ingedrukt op een kookboek");
    }

    @Test
    public void withoutConnectionTheErrorViewRetries() throws Exception {
        // With the server stopped before the screen starts, the first load fails and the
        // connection error text is shown.
        server.stop();
        KookboekenActivity books = cookbooks(false);
        View error = shown(books, "Er is tijdelijk een probleem met de verbinding.");
        // The new server is assigned back to the field so tearDown stops it.
        server = TestSupport.startServer();
        ((View) error.getParent()).performClick();
        shown(books, "Hollandse klassiekers");
        // After a successful retry the error layout is hidden.
        assertEquals(View.GONE, books.findViewById(R.id.layout_error).getVisibility());
    }

    @Test
    public void pickerModeNewCookbookTakesTheRecipeAndCloses() {
        // The addToKookboekObjectID extra puts the screen in picker mode for recipe 107.
        KookboekenActivity picker = start(KookboekenActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                KookboekenActivity.class).putExtra("addHomeBtn", false).putExtra("addToKookboekObjectID", "107"));
        shown(picker, "Doordeweeks");
        // In picker mode the add button creates a cookbook that already holds the recipe, then
        // closes instead of opening an editor.
        picker.findViewById(R.id.view_addCookbook).performClick();
        TestSupport.idleMainUntil(picker::isFinishing, 10000);
        assertNull(shadowOf(picker).peekNextStartedActivity());
        // The new cookbook is the second in user 3's list, after Doordeweeks.
        assertEquals("[\"107\"]", server.cookbooks("3").get(1).optJSONArray("recipes").toString());
    }

    // ---- helpers ----

    /** The config items as LoadingScreenActivity keeps them, and the seed's user signed in. */
    static void signIn(StandInServer server) throws Exception {
        // Each key of configItems is copied one by one into a new JSONObject, which App receives
        // through setConfigUrlMap.
        JSONObject config = new JSONObject();
        for (Iterator<String> it = server.configItems().keys(); it.hasNext(); ) {
            String k = it.next();
            config.put(k, server.configItems().get(k));
        }
        ((App) ApplicationProvider.getApplicationContext()).setConfigUrlMap(config);
        logIn("3", "demo", DEMO_MD5);
    }

    private static void logIn(String user, String username, String password) {
        // Overwrites the four keychain entries read as a login; user holds the account id, and
        // loggedIn is set to 1.
        SecureKeychain.write("user", user);
        SecureKeychain.write("username", username);
        SecureKeychain.write("password", password);
        SecureKeychain.write("loggedIn", "1");
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private KookboekenActivity cookbooks(boolean ownTab) {
        KookboekenActivity books = start(KookboekenActivity.class, new Intent(ApplicationProvider.getApplicationContext(),
                KookboekenActivity.class).putExtra("addHomeBtn", true).putExtra("showOwnTabOnOpen", ownTab));
        // Waiting for a text that belongs to the chosen tab (Sorteren on the own tab, Algemeen
        // otherwise) ensures the screen is shown before the test uses it.
        shown(books, ownTab ? "Sorteren" : "Algemeen");
        return books;
    }

    /** The long-press menu's "Wijzigen": SearchActivity in the cookbook's edit mode. */
    private SearchActivity editMode(String title) {
        KookboekenActivity books = cookbooks(true);
        longPress(tile(books, title));
        shownIn(dialog("Wijzigen"), "Wijzigen").performClick();
        Intent edit = next(books);
        assertEquals(0x342, edit.getIntExtra("type", 0));
        SearchActivity search = start(SearchActivity.class, edit);
        // The opslaan text shows that the edit mode's controls are on screen.
        shown(search, "opslaan");
        return search;
    }

    private JSONObject book(String id) {
        // An unknown id yields an empty JSONObject, so opt calls return empty strings instead of
        // throwing; waitFor relies on this while it polls.
        for (JSONObject b : server.cookbooks("3")) if (b.optString("id").equals(id)) return b;
        return new JSONObject();
    }

    private static String waitFor(java.util.function.Supplier<String> value) {
        // Polls until the supplier gives a non-empty string, then reads it once more to return it.
        TestSupport.idleMainUntil(() -> !value.get().isEmpty(), 10000);
        return value.get();
    }

    private static HashMap<String, String> hashMap(String... kv) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments are read as key, value pairs, e.g. ("a","1","b","2") gives {a=1, b=2}.
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    private static void post(HashMap<String, String> fields) {
        AtomicReference<HashMap<?, ?>> reply = new AtomicReference<>();
        // The callback's map is the parsed reply, which must carry status ok.
        RecipeHelper.postWithDefaults(ApplicationProvider.getApplicationContext(), (map, id) -> reply.set(map), fields, 1);
        TestSupport.idleMainUntil(() -> reply.get() != null, 10000);
        assertEquals("ok", reply.get().get("status"));
    }

    private static void longPress(View v) {
        // performLongClick returns true only when a listener consumed the long click, so a view
        // without a long-press menu fails here.
        assertTrue(v.performLongClick());
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only TextViews that are shown count, so hidden texts do not affect the order check.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The first shown view that is a cls, or a TextView whose text contains the given String. */
    static View find(View v, Object what) {
        // what is either a Class, matched with isInstance, or a String, matched with contains; a
        // parent is tested before its children. Because isShown also checks ancestors, nothing
        // inside a hidden view is returned either.
        if (v.isShown() && (what instanceof Class ? ((Class<?>) what).isInstance(v)
                : v instanceof TextView && ((TextView) v).getText().toString().contains((String) what))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View shown(Activity a, String text) {
        // Waits up to 10 seconds for the text to appear, then searches again to return the view.
        TestSupport.idleMainUntil(() -> find(a.getWindow().getDecorView(), text) != null, 10000);
        return find(a.getWindow().getDecorView(), text);
    }

    static View shownIn(Object screen, String text) {
        // Accepts either a Dialog or an Activity and searches that window's decor view.
        View root = screen instanceof Dialog ? ((Dialog) screen).getWindow().getDecorView() : ((Activity) screen).getWindow().getDecorView();
        TestSupport.idleMainUntil(() -> find(root, text) != null, 10000);
        return find(root, text);
    }

    /** A cookbook tile (its image and two lines) by its bold line. */
    private static View tile(Activity a, String text) {
        // The tile is the parent of its title's TextView.
        return (View) shown(a, text).getParent();
    }

    private static View row(Activity a, String name) {
        View v = shown(a, name);
        while (v.getId() != 800) v = (View) v.getParent();
        return v;
    }

    static Dialog dialog(String text) {
        TestSupport.idleMainUntil(() -> showingDialog(text) != null, 10000);
        return showingDialog(text);
    }

    static Dialog showingDialog(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so the topmost one wins when several contain the
        // text.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && find(shown.get(i).getWindow().getDecorView(), text) != null) return shown.get(i);
        }
        return null;
    }

    private static Intent next(Activity a) {
        // Peeking first means the wait does not consume the intent; getNextStartedActivity then
        // removes it, so each call returns the next one started.
        TestSupport.idleMainUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        return shadowOf(a).getNextStartedActivity();
    }
}
