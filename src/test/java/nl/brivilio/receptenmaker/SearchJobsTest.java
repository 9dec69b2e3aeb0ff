/*
 * Robolectric tests that drive SearchActivity against a local StandInServer. Each test seeds
 * server or keychain state, opens the list through MenuActivity or a bare intent, and idles the
 * main looper until the count text or the no-recipes message is visible. It then reads the rows
 * back from the views' HashMap tags. setUp points the app's configuration at the server and logs
 * in user "3" through SecureKeychain before any activity starts. Server-side changes go through
 * call, which posts via RecipeHelper and waits for an "ok" reply. tearDown closes every controller
 * collected in the shared list before the server stops.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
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

/** The recipes list (SearchActivity): own list from the file cache, online lists, search, sort, delete, ads. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Started fresh in each setUp and stopped in tearDown, after the activities using it are
     * closed.
     */
    private StandInServer server;
    private App app;
    /**
     * Every activity that ownList, open or the menu build is added here, so tearDown can close all
     * of them, including those opened from captured intents.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Null until the first ownList call in a test. Later ownList calls in the same test skip the
     * menu and open the list with type 2.
     */
    private ActivityController<MenuActivity> menu;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = ApplicationProvider.getApplicationContext();
        // The server's items go through a string round trip, so the app holds a separately parsed
        // JSONObject rather than the server's own instance.
        app.setConfigUrlMap(new JSONObject(server.configItems().toString()));
        RecipeHelper.setConfiguration(app, server.configuration());
        // categoryArray is static and survives between tests, so it is cleared here. The category
        // test then proves that a fresh fetch filled it.
        RecipeHelper.categoryArray = null;
        // Logs in as user "3". The password is kept as its MD5 hex, the same form that login
        // requests send.
        SecureKeychain.write("user", "3");
        SecureKeychain.write("password", RecipeHelper.md5Hex("demo1234"));
        SecureKeychain.write("loggedIn", "1");
    }

    @After
    public void tearDown() {
        // Controllers are closed first, then the looper is idled so callbacks queued while closing
        // run while the server is still up.
        for (ActivityController<?> c : controllers) c.close();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    @Test
    public void ownListAfterSyncShowsTheUsersRecipesAndOpensOne() {
        SearchActivity a = ownList();
        assertEquals(Arrays.asList("Omelet", "Pasta pesto"), rows(a));
        assertEquals("2 recepten", text(a, R.id.count_text));
        // The menu's sync has also written recipe 106 into the file cache.
        assertTrue(RecipeHelper.getRecipeById(app, "106") != null);
        // the update notice shows once
        assertEquals("Nieuw in Receptenmaker!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The stored value 18 is what keeps the notice from showing again; the rating test presets
        // it for that reason.
        assertEquals(18, a.getSharedPreferences("settings", 0).getInt("updatedNoticeShownVersion", 0));

        // Default order is Omelet then Pasta pesto, so row 1 is the recipe with objectID 106.
        row(a, 1).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("106", opened.getStringExtra("objectID"));
    }

    @Test
    public void textSearchKeepsIncludeWordsAccentInsensitiveAndDropsExcludeWords() {
        SearchActivity a = ownList();
        // The search button reveals the field; setting the text alone starts the search, with no
        // Enter press.
        a.findViewById(R.id.searchbtn).performClick();
        ((EditText) a.findViewById(R.id.searchtext)).setText("snél -pesto");
        // "snél" must match Omelet despite the accent, and "-pesto" removes Pasta pesto.
        awaitRows(a, "Omelet");
        assertEquals("1 recept", text(a, R.id.count_text));
    }

    @Test
    public void searchOfFewerThanThreeCharactersDoesNotSearch() {
        SearchActivity a = ownList();
        // The row view is kept so later checks can test identity: a redraw would create new row
        // views.
        View first = row(a, 0);
        a.findViewById(R.id.searchbtn).performClick();
        EditText field = a.findViewById(R.id.searchtext);
        field.setText("om");
        // About 1.5 s of real time is spent idling, so any delayed search would have run by the
        // time the rows are checked.
        long until = System.currentTimeMillis() + 1500;
        TestSupport.idleMainUntil(() -> System.currentTimeMillis() > until, 5000);
        // assertSame, not equals: the very same row view must still be first, proving the list was
        // not rebuilt.
        assertSame(first, row(a, 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.count_text).getVisibility());

        // Enter with two characters does not search either; it shows the minimum-length dialog
        // instead.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertSame(first, row(a, 0));
        assertEquals("Voer een zoekterm van minimaal 3 karakters in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void categoryFilterFetchesTheCategoriesAndFiltersTheOwnList() {
        SearchActivity a = ownList();
        a.findViewById(R.id.categoriesbtn).performClick();
        // The categories come from the server, so the test polls until a showing dialog with a
        // list exists.
        TestSupport.idleMainUntil(() -> categoryList() != null, 10000);
        ListView list = categoryList();
        assertEquals("Ontbijt", list.getAdapter().getItem(0));
        // Position 0 is "Ontbijt"; picking it leaves only Omelet.
        list.performItemClick(null, 0, 0);
        awaitRows(a, "Omelet");
        assertEquals("1 recept", text(a, R.id.count_text));
        // After the fetch, the static cache holds all 12 categories.
        assertEquals(12, RecipeHelper.categoryArray.length());
    }

    @Test
    public void eachSortKeyOrdersTheOwnListAsItsComparatorSays() throws Exception {
        // A third recipe is created and named on the server, with preparation times 5 and 5, so
        // three recipes differ on every key.
        String zuurkool = (String) call("function", "addObject").get("objectID");
        call("function", "saveEdits", "objectID", zuurkool, "naam", "Zuurkool", "voorbereidingstijd", "5", "bereidingstijd", "5");
        // Counters are set straight on the server's records as strings. Zuurkool has no
        // viewedCounter and Omelet has no kookstandUsedCounter, so each sort also orders a missing
        // value.
        server.recipe("106").put("viewedCounter", "5").put("kookstandUsedCounter", "1");
        server.recipe("107").put("viewedCounter", "2");
        server.recipe(zuurkool).put("kookstandUsedCounter", "3");
        SearchActivity a = ownList();
        // The starting order is the same as the sortTimeDesc row of expected.
        assertEquals(Arrays.asList("Zuurkool", "Omelet", "Pasta pesto"), rows(a));

        // SortFragment's positions on the own list: name, preparation time, added, cooked, viewed
        String[][] expected = {
            {"Omelet", "Pasta pesto", "Zuurkool"}, {"Zuurkool", "Pasta pesto", "Omelet"},
            {"Omelet", "Zuurkool", "Pasta pesto"}, {"Pasta pesto", "Zuurkool", "Omelet"},
            {"Pasta pesto", "Omelet", "Zuurkool"}, {"Zuurkool", "Omelet", "Pasta pesto"},
            {"Zuurkool", "Pasta pesto", "Omelet"}, {"Omelet", "Pasta pesto", "Zuurkool"},
            {"Pasta pesto", "Omelet", "Zuurkool"}, {"Zuurkool", "Omelet", "Pasta pesto"}};
        // keys[i] is the sortKey stored after choosing panel position i, and expected[i] is the
        // row order it yields. For example, sortViewedDesc gives Pasta pesto (5), Omelet (2), then
        // Zuurkool (none), and sortViewedAsc puts Zuurkool first.
        String[] keys = {"sortNameAsc", "sortNameDesc", "sortBereidingstijdAsc", "sortBereidingstijdDesc", "sortTimeAsc",
            "sortTimeDesc", "sortKookstandDesc", "sortKookstandAsc", "sortViewedDesc", "sortViewedAsc"};
        for (int i = 0; i < keys.length; i++) {
            chooseSort(a, i);
            // The choice is persisted under "sortKey" in the "settings" preferences.
            assertEquals(keys[i], a.getSharedPreferences("settings", 0).getString("sortKey", null));
            assertEquals(keys[i], Arrays.asList(expected[i]), rows(a));
        }

        // back closes an open sort panel, not the list
        a.findViewById(R.id.sortbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SortFragment"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void twoRecipesWithoutTheSortedValueAreEqualToEachOtherInEveryOrder() {
        // none has no keys at all, and empty maps each sorted field to "". Both must compare as
        // equal in both directions.
        HashMap<String, String> none = new HashMap<>(), empty = new HashMap<>();
        for (String key : new String[]{"naam", "viewedCounter", "totalBereidingstijd", "kookstandUsedCounter", "objectID"}) empty.put(key, "");
        // The raw Comparator type lets HashMaps be passed straight in. Each comparator is built
        // with a null argument.
        List<Comparator> comparators = Arrays.asList(new NameAscComparator(null), new NameDescComparator(null), new ViewedAscComparator(null),
            new ViewedDescComparator(null), new PrepTimeAscComparator(null), new PrepTimeDescComparator(null), new KookstandAscComparator(null),
            new KookstandDescComparator(null), new ObjectIdAscComparator(null), new ObjectIdDescComparator(null), new ObjectIdDescAltComparator(null));
        for (Comparator c : comparators) {
            assertEquals(c.getClass().getSimpleName(), 0, c.compare(none, empty));
            assertEquals(c.getClass().getSimpleName(), 0, c.compare(empty, none));
        }
    }

    @Test
    public void sortChosenOnAListOpenedWithoutSortingIsSentToTheServer() throws Exception {
        HashMap<String, String> filter = new HashMap<>();
        filter.put("inspiratieId", "2");
        // startWithNoSorting keeps the server's order of Erwtensoep then Stamppot boerenkool.
        SearchActivity a = open(new Intent().putExtra("type", 290).putExtra("startWithNoSorting", true).putExtra("filter", filter));
        assertEquals(Arrays.asList("Erwtensoep", "Stamppot boerenkool"), rows(a));
        // Position 1 reverses the two rows, and the test takes that reversed order as the server's
        // answer to the chosen sort.
        chooseSort(a, 1);
        assertEquals(Arrays.asList("Stamppot boerenkool", "Erwtensoep"), rows(a));
    }

    @Test
    public void onlineListLoadsTheNextPageWhenScrolledNearTheEnd() throws Exception {
        // Both seeded recipes plus 19 new ones are shared, giving 21 public recipes for user 3.
        call("function", "setShareValue", "objectID", "106", "openbaar", "1");
        call("function", "setShareValue", "objectID", "107", "openbaar", "1");
        for (int i = 0; i < 19; i++) {
            String id = (String) call("function", "addObject").get("objectID");
            call("function", "setShareValue", "objectID", id, "openbaar", "1");
        }
        HashMap<String, String> filter = new HashMap<>();
        filter.put("otherDataUserId", "3");
        SearchActivity a = open(new Intent().putExtra("type", 290).putExtra("filter", filter));
        // The count shows the server's total of 21 while only a first page of 20 rows is shown.
        assertEquals("21 recepten", text(a, R.id.count_text));
        assertEquals(20, rows(a).size());

        // Layout must run first, or the scroller has no height and scrolling cannot reach the end.
        layout();
        // 100000 is simply far past the content, so the scroll lands at the end and triggers the
        // next page.
        a.findViewById(R.id.scroller).scrollTo(0, 100000);
        TestSupport.idleMainUntil(() -> rows(a).size() == 21, 10000);
        assertEquals("21 recepten", text(a, R.id.count_text));
    }

    @Test
    public void swipeAndDeleteRemovesTheRowTheCacheFileAndTheServersRecipe() throws Exception {
        // Omelet is in no cookbook, so only the first confirmed delete asks
        server.cookbooks("3").get(0).put("recipes", new JSONArray().put("106"));
        SearchActivity a = ownList();
        // Layout gives the row a real top and height; the swipe's y coordinate is taken from them.
        layout();
        View omelet = row(a, 0);
        // The row's child with id 813 is the delete button, hidden until the swipe shows it.
        View delete = omelet.findViewById(813);
        // The swipe is aimed at the row's vertical middle, so the scroller attributes it to
        // Omelet.
        swipeLeft(a.findViewById(R.id.scroller), omelet.getTop() + omelet.getHeight() / 2f);
        assertEquals(View.VISIBLE, delete.getVisibility());

        // "Nee" deletes nothing, and the next delete asks again
        delete.performClick();
        // "Nee" deletes nothing; the second tap must show the dialog again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        delete.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitRows(a, "Pasta pesto");
        assertEquals("1 recept", text(a, R.id.count_text));
        // The file cache loses recipe 107 right away, while the server deletion arrives
        // asynchronously and is polled for.
        assertNull(RecipeHelper.getRecipeById(app, "107"));
        TestSupport.idleMainUntil(() -> server.recipe("107") == null, 10000);
    }

    @Test
    public void similarRecipesOffersTheNameWordsAndSearchesThePublicRecipes() {
        // Recipe 106 is renamed to a three-word name; it stays row 1 in the default order.
        call("function", "saveEdits", "objectID", "106", "naam", "Erwtensoep van oma");
        SearchActivity a = ownList();
        // The row's child with id 815 opens the word-choice dialog.
        row(a, 1).findViewById(815).performClick();
        View words = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog shows its title, then "erwtensoep" and "oma"; "van" is not offered.
        assertEquals(Arrays.asList("Zoek vergelijkbare recepten", "erwtensoep", "oma"), texts(words));

        clickText(words, "erwtensoep");
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The captured intent is opened as a new SearchActivity with type 1026.
        assertEquals(1026, intent.getIntExtra("type", 0));
        SearchActivity search = open(intent);
        assertEquals("erwtensoep", text(search, R.id.searchtext));
        assertEquals(Arrays.asList("Erwtensoep"), rows(search));
        assertEquals("1 recept", text(search, R.id.count_text));
    }

    @Test
    public void ratingPromptAfterAWeekOfUseStoresARefusal() {
        // The update notice and notification request are marked done, so the rating prompt is the
        // first dialog to appear.
        app.getSharedPreferences("settings", 0).edit().putInt("updatedNoticeShownVersion", 18)
                .putBoolean("didRequestPermissionForNotifications", true).commit();
        // Use count 6 and a first use 8 days ago (8 × 86400000 ms) together bring the prompt up on
        // this open.
        app.getSharedPreferences("mbapprater", 0).edit().putInt("kMBAppraterUseCount", 6)
                .putLong("kMBAppraterFirstUseDate", System.currentTimeMillis() - 8 * 86400000L).commit();
        HashMap<String, String> filter = new HashMap<>();
        filter.put("inspiratieId", "1");
        open(new Intent().putExtra("type", 290).putExtra("filter", filter));
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bent u tevreden met deze app?", shadowOf(asked).getMessage());
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zou u dan een beoordeling willen geven in de store?", shadowOf(rate).getMessage());
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("mbapprater", 0).getBoolean("kMBAppraterDidDenyRating", false));

        open(new Intent().putExtra("type", 290).putExtra("filter", filter));
        // The latest dialog is still the same rate dialog instance, so reopening showed no new
        // prompt after the refusal.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adTapReachesTheServerAndOpensTheAdsUrl() throws Exception {
        SearchActivity a = ownList();
        ViewGroup ads = a.findViewById(R.id.adsholder);
        // The configuration holds one ad, so the holder gets one child view.
        assertEquals(1, ads.getChildCount());
        ads.getChildAt(0).performClick();
        JSONObject ad = server.configuration().getJSONArray("ads").getJSONObject(0);
        // The server counts the tap on the same JSONObject the test holds, so polling its "taps"
        // field sees the request arrive.
        TestSupport.idleMainUntil(() -> ad.optInt("taps") == 1, 10000);
        assertEquals(ad.getString("url"), shadowOf(a).getNextStartedActivity().getDataString());

        // a configuration whose only ad has expired shows none
        ad.put("showUntil", "60");
        RecipeHelper.setConfiguration(app, server.configuration());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("configurationUpdated"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void changedAndDeletedRecipesFromTheDetailScreenUpdateTheList() {
        SearchActivity a = ownList();
        // The row's tag is copied so that only the broadcast, not a direct edit of the row's own
        // map, can change the list.
        HashMap<Object, Object> changed = new HashMap<>((HashMap<?, ?>) row(a, 1).getTag());
        changed.put("naam", "Pasta pesto rosso");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("objectChanged").putExtra("object", changed));
        shadowOf(Looper.getMainLooper()).idle();
        // The renamed recipe keeps its place, and its row's text views show the new name.
        assertEquals(Arrays.asList("Omelet", "Pasta pesto rosso"), rows(a));
        assertTrue(texts(row(a, 1)).contains("Pasta pesto rosso"));

        // Deletion by objectID removes the row and updates the count.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("deleted_recept").putExtra("objectID", "107"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Pasta pesto rosso"), rows(a));
        assertEquals("1 recept", text(a, R.id.count_text));
    }

    @Test
    public void sharedCookbookNotificationOpensThatCookbooksList() throws Exception {
        // A notification for user 3 about cookbook 202 is queued on the server; it is fetched
        // after the list opens.
        server.addNotification("3", "Nieuw kookboek", "Er is een kookboek met je gedeeld", "202");
        SearchActivity a = ownList();
        TestSupport.idleMainUntil(() -> "Er is een kookboek met je gedeeld".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed notification starts the cookbook's list asynchronously, so the test polls
        // for the started intent.
        TestSupport.idleMainUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);

        SearchActivity book = open(shadowOf(a).getNextStartedActivity());
        assertEquals("Zomers genieten", text(book, R.id.headline_text2));
        assertEquals(Arrays.asList("Tomatensalade", "Aardbeientaart", "Appeltaart"), rows(book));
        // a recipe from a site opens on that site
        row(book, 2).performClick();
        Intent site = shadowOf(book).getNextStartedActivity();
        assertEquals(ReceptensitesActivity.class.getName(), site.getComponent().getClassName());
        assertEquals(server.baseUrl() + "sites/appeltaart.html", site.getStringExtra("currentWebsite"));
    }

    @Test
    public void ownListWithoutConnectionShowsTheCachedRecipesUnderTheOfflineBanner() {
        // The first open goes through the menu and fills the file cache. The second open, with the
        // server stopped, can only show that cache.
        ownList();
        server.stop();
        SearchActivity offline = ownList();
        assertEquals(Arrays.asList("Omelet", "Pasta pesto"), rows(offline));
        // The banner is the scrollable's first child, above the rows.
        TextView banner = (TextView) ((ViewGroup) offline.findViewById(R.id.actual_scrollable)).getChildAt(0);
        assertTrue(banner.getText().toString().startsWith("Geen verbinding mogelijk met de server."));
    }

    @Test
    public void onlineListWithoutConnectionShowsTheNoRecipesMessage() {
        server.stop();
        // Type 290 lists come only from the server, so with no server the empty message is
        // expected instead of rows.
        SearchActivity a = open(new Intent().putExtra("type", 290).putExtra("filter", new HashMap<>()));
        TestSupport.idleMainUntil(() -> a.findViewById(R.id.geen_recepten_message).getVisibility() == View.VISIBLE, 10000);
        assertEquals(0, rows(a).size());
    }

    @Test
    public void emptyOwnListShowsTheNoRecipesPopup() {
        // Both seeded recipes are deleted on the server, so the menu's sync leaves the own list
        // empty.
        call("function", "performDeleteObjectRequest", "objectID", "106");
        call("function", "performDeleteObjectRequest", "objectID", "107");
        SearchActivity a = ownList();
        assertEquals("geen recepten", text(a, R.id.count_text));
        ViewGroup list = a.findViewById(R.id.actual_scrollable);
        // The popup WebView is appended as the scrollable's last child.
        WebView popup = (WebView) list.getChildAt(list.getChildCount() - 1);
        assertEquals(server.configItems().optString("noRecipePopupText"), shadowOf(popup).getLastLoadDataWithBaseURL().data);

        // its link to add a recipe opens the menu's add-recipe screen and closes the list
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "receptenmaker://action/showAddRecipe");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // menu is set because ownList built it in this test.
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.addRecipeScreen).getVisibility());
    }

    // ---- helpers ----

    /** The menu opens the own list at start, as after login; the list waits for the menu's cache sync. */
    private SearchActivity ownList() {
        // Building the menu with proceedAfterLoadingOrLogin makes it start the own list. The list
        // opened from that intent waits for the menu's cache sync.
        if (menu == null) {
            menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)
                    .putExtra("proceedAfterLoadingOrLogin", true)).setup();
            controllers.add(menu);
            return open(shadowOf(menu.get()).getNextStartedActivity());
        }
        return open(new Intent().putExtra("type", 2));
    }

    /**
     * setClass lets callers pass either a bare intent or one captured from a shadow.
     */
    private SearchActivity open(Intent intent) {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class,
                intent.setClass(app, SearchActivity.class)).setup();
        controllers.add(c);
        SearchActivity a = c.get();
        // Either view becoming visible counts as loaded: the count for a filled list, the message
        // for an empty one.
        TestSupport.idleMainUntil(() -> a.findViewById(R.id.count_text).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.geen_recepten_message).getVisibility() == View.VISIBLE, 10000);
        return a;
    }

    /**
     * Opens the panel, lays it out and clicks the given position, then waits until the count shows
     * again after re-sorting.
     */
    private void chooseSort(SearchActivity a, int position) {
        a.findViewById(R.id.sortbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView keys = a.getSupportFragmentManager().findFragmentByTag("SortFragment").getView().findViewById(R.id.sortKeys);
        layout();
        // With no height the list has not been laid out, and an item click would not reflect what
        // a user could tap.
        assertTrue("the sort panel has room on screen", keys.getHeight() > 0);
        // The click is made with a null view; only the position and id reach the listener.
        keys.performItemClick(null, position, position);
        TestSupport.idleMainUntil(() -> a.findViewById(R.id.count_text).getVisibility() == View.VISIBLE, 10000);
    }

    private static void awaitRows(SearchActivity a, String... names) {
        // On timeout, idleMainUntil throws an AssertionError. That is replaced with an equals
        // assertion, so the failure shows the expected and actual row names.
        try {
            TestSupport.idleMainUntil(() -> rows(a).equals(Arrays.asList(names)), 10000);
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), rows(a));
        }
    }

    /**
     * Returns the latest dialog's list only while it is showing, so callers can poll until the
     * category dialog appears.
     */
    private static ListView categoryList() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && d.getListView() != null ? d.getListView() : null;
    }

    /**
     * Arguments are read as key/value pairs. The reply arrives on the main looper, so the test
     * idles until it is set, then requires status "ok".
     */
    private HashMap<String, Object> call(String... keyValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        AtomicReference<HashMap<String, Object>> reply = new AtomicReference<>();
        RecipeHelper.postWithDefaults(app, (map, kind) -> reply.set(map), params, 1);
        TestSupport.idleMainUntil(() -> reply.get() != null, 10000);
        assertEquals("ok", reply.get().get("status"));
        return reply.get();
    }

    private static void layout() {
        // Advancing the main looper by 100 ms runs pending layout and drawing passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Down at x 400, a move to 300, and up at 100 within 20 ms: a fast 300-pixel leftward drag on
     * one horizontal line.
     */
    private static void swipeLeft(View scroller, float y) {
        long t = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /**
     * Only children with id 800 are recipe rows. Banners, popups and other views in the scrollable
     * are skipped.
     */
    private static List<String> rows(SearchActivity a) {
        List<String> names = new ArrayList<>();
        ViewGroup list = a.findViewById(R.id.actual_scrollable);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getId() == 800) names.add((String) ((HashMap<?, ?>) list.getChildAt(i).getTag()).get("naam"));
        }
        return names;
    }

    private static View row(SearchActivity a, int index) {
        ViewGroup list = a.findViewById(R.id.actual_scrollable);
        for (int i = 0; i < list.getChildCount(); i++) {
            // index counts down over matching rows only, so index 1 is the second recipe row
            // whatever sits between.
            if (list.getChildAt(i).getId() == 800 && index-- == 0) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + index);
    }

    private static String text(SearchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Collects texts depth first, in the order a reader scans the layout.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static void clickText(View v, String text) {
        // Clicks every matching text view in the tree, not just the first.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
    }
}
