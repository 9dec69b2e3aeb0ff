/*
 * Checks the app's start-up wiring under Robolectric: that the application object is App and that
 * the launcher intent resolves to LoadingScreenActivity, and that a config request built from
 * RecipeHelper.getBaseUrl reaches a StandInServer. setUp starts a new server before each test and
 * tearDown stops it. The config test runs RecipeHelper.loadRecipeList on its own thread and idles
 * the main looper until the callback fires. It then checks which thread delivered the reply, what
 * the parsed item list holds, and that a cache file was written.
 */
package nl.brivilio.receptenmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer;

/** The app's own start pieces: manifest, launcher, and the config request through the base-URL setting. */
@RunWith(RobolectricTestRunner.class)
public class BuildAndServerTest {
    /**
     * Started in setUp and stopped in tearDown; its baseUrl is what the config's search item is
     * expected to begin with.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void applicationIsAppAndLauncherIsLoadingScreen() {
        Context context = ApplicationProvider.getApplicationContext();
        assertTrue(context instanceof App);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoadingScreenActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void configIsReadFromTheServerOnAWorkerThreadAndRepliedOnTheMainThread() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AtomicReference<HashMap<String, Object>> reply = new AtomicReference<>();
        AtomicReference<Thread> replyThread = new AtomicReference<>();
        // Records both the parsed reply and the thread it arrived on; the AtomicReferences carry
        // them from the callback to the assertions below.
        ResponseCallback callback = (params, tag) -> { reply.set(params); replyThread.set(Thread.currentThread()); };
        Thread worker = new Thread(() -> RecipeHelper.loadRecipeList(context, callback,
                RecipeHelper.getBaseUrl(context) + "app/config.php?os=android&version=11.1.1&serverVersion=27", "item", 1,
                RecipeHelper.getCacheFile(context, "config+.xml"), null, false, 10000));
        worker.start();
        // The reply is delivered on the main thread, so the main looper is idled here to let
        // anything posted to it run; the wait is bounded at 10 seconds.
        TestSupport.idleMainUntil(() -> reply.get() != null, 10000);

        assertEquals(Looper.getMainLooper().getThread(), replyThread.get());
        assertEquals("ok", reply.get().get("status"));
        HashMap<String, String> items = new HashMap<>();
        // The reply's list holds one map per config item, each with a name and a value; flattening
        // them into items lets the checks look entries up by name.
        for (Object item : (ArrayList<?>) reply.get().get("list")) {
            HashMap<?, ?> map = (HashMap<?, ?>) item;
            items.put((String) map.get("name"), (String) map.get("value"));
        }
        assertEquals("ok", items.get("status"));
        assertEquals(server.baseUrl() + "app/search.php", items.get("search"));
        // Besides replying, the load writes the response to the cache file named in the call.
        assertTrue(RecipeHelper.getCacheFile(context, "config+.xml").exists());
    }
}
