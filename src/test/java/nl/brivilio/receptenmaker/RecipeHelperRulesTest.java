/*
 * Calls RecipeHelper's request, cache, deep-link and list-building methods directly against the
 * stub server, without opening any screens. Network calls go through await, which starts the
 * request on a new thread and idles the main looper until the shared callback has stored a reply.
 * The callback also records the thread it ran on, so await can assert that replies reach the main
 * thread. reply and replyThread are the only state shared between the worker and the test.
 * tearDown stops the server and clears FirebaseApp instances after each test.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.security.keychain.SecureKeychain;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;

/** The RecipeHelper rules the jobs rest on, called as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class RecipeHelperRulesTest {
    private StandInServer server;
    private Context ctx;
    /**
     * Held in AtomicReferences because the callback writes them on whatever thread it runs on, and
     * the test thread reads them.
     */
    private final AtomicReference<HashMap<String, Object>> reply = new AtomicReference<>();
    private final AtomicReference<Thread> replyThread = new AtomicReference<>();
    /**
     * The callback ignores the tag. It keeps the reply and the thread that delivered it.
     */
    private final ResponseCallback callback = (params, tag) -> { reply.set(params); replyThread.set(Thread.currentThread()); };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        ctx = ApplicationProvider.getApplicationContext();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the FirebaseApp instances so the next test starts without this test's Firebase
        // state.
        FirebaseApp.clearInstancesForTest();
    }

    // ---- postWithDefaults ----

    @Test
    public void postWithDefaultsAddsTheStoredAccountAndRepliesOnTheMainThread() {
        SecureKeychain.write("user", "3");
        // The keychain holds the md5 hex of the password. The server must receive that same hex
        // value, so postWithDefaults sends the stored value unchanged.
        SecureKeychain.write("password", RecipeHelper.md5Hex("demo1234"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("function", "getSettings");
        HashMap<String, Object> answer = await(() -> RecipeHelper.postWithDefaults(ctx, callback, params, 7));
        assertEquals("ok", answer.get("status"));
        assertEquals("3", server.lastRequest("getSettings").get("user"));
        assertEquals(RecipeHelper.md5Hex("demo1234"), server.lastRequest("getSettings").get("password"));
    }

    @Test
    public void postWithDefaultsAnswersAStatusWhenTheServerIsDown() {
        // With the server stopped before the request, the callback still fires, carrying a status
        // string other than "ok".
        server.stop();
        HashMap<String, Object> params = new HashMap<>();
        params.put("function", "login");
        HashMap<String, Object> answer = await(() -> RecipeHelper.postWithDefaults(ctx, callback, params, 1));
        assertNotEquals("ok", answer.get("status"));
        assertTrue(answer.get("status") instanceof String);
    }

    // ---- loadRecipeList ----

    @Test
    public void xmlReplyGivesOneMapPerElementWithNestedAndRepeatedChildren() throws Exception {
        // The cache file is filled in advance with three object elements; the first holds only
        // resultCount.
        File cache = RecipeHelper.getCacheFile(ctx, "list.xml");
        Files.write(cache.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><object><resultCount>2</resultCount></object>"
                + "<object><naam>Vla &amp; pap</naam><images><image>a</image><image>b</image></images></object>"
                + "<object><images><image>c</image></images></object></response>").getBytes(StandardCharsets.UTF_8));
        // With the final flag true, the reply comes from the prepared cache file rather than from
        // search.php.
        HashMap<String, Object> answer = await(() -> RecipeHelper.loadRecipeList(ctx, callback, server.baseUrl() + "app/search.php",
                "object", 2, cache, null, true, 10000));
        List<?> list = (List<?>) answer.get("list");
        // The resultCount element counts as a list entry too, so two recipes give three maps.
        assertEquals(3, list.size());
        assertEquals("2", ((Map<?, ?>) list.get(0)).get("resultCount"));
        // The &amp; entity is decoded into a plain ampersand.
        assertEquals("Vla & pap", ((Map<?, ?>) list.get(1)).get("naam"));
        // Repeated image children become a list, while a single child stays a plain string.
        // getImageList turns that single string into a one-element list.
        assertEquals(Arrays.asList("a", "b"), ((Map<?, ?>) ((Map<?, ?>) list.get(1)).get("images")).get("image"));
        assertEquals("c", ((Map<?, ?>) ((Map<?, ?>) list.get(2)).get("images")).get("image"));
        assertEquals(Arrays.asList("c"), RecipeHelper.getImageList((Map<?, ?>) list.get(2)));
    }

    @Test
    public void goodReplyIsCachedAndAnsweredFromTheCacheWhenAsked() {
        String url = RecipeHelper.getBaseUrl(ctx) + "app/config.php?os=android&version=11.1.1&serverVersion=27";
        File cache = RecipeHelper.getCacheFile(ctx, "config+.xml");
        // With false, the reply is fetched from the server and written to the cache file.
        HashMap<String, Object> fresh = await(() -> RecipeHelper.loadRecipeList(ctx, callback, url, "item", 1, cache, null, false, 10000));
        server.stop();
        // The server is stopped and the old reply cleared, so await waits for a new reply instead
        // of returning the first one again.
        reply.set(null);
        HashMap<String, Object> cached = await(() -> RecipeHelper.loadRecipeList(ctx, callback, url, "item", 1, cache, null, true, 10000));
        assertEquals("ok", cached.get("status"));
        assertEquals(fresh.get("list"), cached.get("list"));
    }

    // ---- recipe file cache, links, list rows ----

    @Test
    public void recipeFileCacheRoundTrip() {
        HashMap<String, Object> images = new HashMap<>();
        // Images are stored as a map whose "image" key holds JSON strings, the same shape
        // getImageList reads.
        images.put("image", new ArrayList<>(Arrays.asList("{\"image\":\"ab\"}", "{\"image\":\"cd\"}")));
        HashMap<String, Object> recipe = new HashMap<>();
        recipe.put("objectID", "501");
        recipe.put("naam", "Erwtensoep");
        recipe.put("images", images);
        // The file is found again by objectID, so getRecipeById("501") returns an equal map.
        assertTrue(RecipeHelper.saveMapToFile(recipe, RecipeHelper.getRecipeFileCacheDir(ctx)));
        assertEquals(recipe, RecipeHelper.getRecipeById(ctx, "501"));
        // Exactly one cached recipe is expected, so the cache directory must hold nothing else at
        // this point.
        assertEquals(Arrays.asList(recipe), RecipeHelper.loadCachedRecipes(ctx));
        assertTrue(RecipeHelper.deleteCacheFile(ctx, "501"));
        assertNull(RecipeHelper.getRecipeById(ctx, "501"));
    }

    @Test
    public void parseDeepLinkReadsAppLinksSharedLinksAndSites() {
        // Deep links may name the type as host or as the first path segment after a host and port.
        // A query id is read as the id, and any other host becomes an https site link. Unknown
        // words and plain text are reported as "unknown", with the whole input as id.
        assertLink("object", "AB12", "receptenmaker://object/AB12");
        assertLink("object", "AB12", "receptenmaker://127.0.0.1:8080/object/AB12");
        assertLink("openKookboeken", "5", "receptenmaker://openKookboeken?id=5");
        assertLink("receptensite", "https://www.example.com/soep", "receptenmaker://www.example.com/soep");
        assertLink("unknown", "onzin", "receptenmaker://onzin");
        assertLink("unknown", "Boodschappen: prei, kaas en 2 uien", "Boodschappen: prei, kaas en 2 uien");
    }

    @Test
    public void buildRecipeListViewCountsRowsAndResults() {
        FrameLayout root = new FrameLayout(ctx);
        TextView count = new TextView(ctx);
        count.setId(View.generateViewId());
        LinearLayout rows = new LinearLayout(ctx);
        root.addView(count);
        root.addView(rows);
        List<Object> results = new ArrayList<>();
        // The result list leads with a resultCount map, as loadRecipeList returns it, followed by
        // three recipe maps.
        results.add(map("resultCount", "7"));
        for (String id : new String[] {"1", "2", "3"}) results.add(map("objectID", id));
        // Only two of the three recipes get rows, each followed by a divider, which makes four
        // children. resultCount 7 gives the text "7 recepten", and startResultsAt comes out as 12
        // with these arguments.
        Hashtable<String, String> page = RecipeHelper.buildRecipeListView(ctx, null, rows, results, false, 10, 2, count.getId(), 2, false, false);
        assertEquals("7", page.get("resultCount"));
        assertEquals("12", page.get("startResultsAt"));
        assertEquals("7 recepten", count.getText().toString());
        assertEquals(800, rows.getChildAt(0).getId());
        // Each row carries the very map it shows as its tag, and the first row has id 800.
        assertSame(results.get(1), rows.getChildAt(0).getTag());
        assertEquals(4, rows.getChildCount()); // a divider under each row

        // A list with no resultCount entry counts its own single result, giving resultCount "1",
        // startResultsAt "1" and the singular "1 recept".
        Hashtable<String, String> only = RecipeHelper.buildRecipeListView(ctx, null, rows, results.subList(3, 4), true, 10, 0, count.getId(), 2, true, false);
        assertEquals("1", only.get("resultCount"));
        assertEquals("1", only.get("startResultsAt"));
        assertEquals("1 recept", count.getText().toString());
    }

    // ---- helpers ----

    /** Runs the request on a worker thread, as the app does, and returns the reply once it is on the main thread. */
    private HashMap<String, Object> await(Runnable request) {
        new Thread(request).start();
        TestSupport.idleMainUntil(() -> reply.get() != null, 10000);
        // The reply must arrive on the main thread, even though the request ran on the worker
        // started above.
        assertSame(Looper.getMainLooper().getThread(), replyThread.get());
        return reply.get();
    }

    private static void assertLink(String type, String id, String link) {
        HashMap<String, String> parsed = RecipeHelper.parseDeepLink(link);
        // The link itself is passed as the assertion message, so a failure shows which input
        // broke.
        assertEquals(link, type, parsed.get("appSpecificType"));
        assertEquals(link, id, parsed.get("appSpecificId"));
    }

    private static HashMap<String, Object> map(String key, String value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
