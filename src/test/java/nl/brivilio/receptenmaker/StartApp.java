package nl.brivilio.receptenmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

/**
 * Not a test (its name is outside surefire's default includes): starts the stand-in server and the app's
 * launcher activity, follows the screens it opens, prints the one showing with its texts and writes a
 * screenshot.   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.png=target/start.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = TestSupport.startServer();
        Context ctx = ApplicationProvider.getApplicationContext();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
        Activity showing = null;
        // Ends after five hops or when an activity started nothing; a splash screen that opens a
        // main screen, for example, takes two hops.
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume and makes it visible, so
            // its first requests may already be under way.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(c);
            Activity a = c.get();
            // the screen may wait for the server's reply before it moves on
            long until = System.currentTimeMillis() + 5000;
            // peekNextStartedActivity leaves the intent queued, so the call at the end of this hop
            // can still take it.
            while (!a.isFinishing() && shadowOf(a).peekNextStartedActivity() == null && System.currentTimeMillis() < until) {
                TestSupport.idleMainUntil(() -> true, 0);
                // Advances the paused main looper's clock, so posts delayed by up to 100 ms run on
                // each pass; the sleep below gives worker threads real time to post their replies.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("START: launched " + cls.getName() + (a.isFinishing() ? " (finished)" : ""));
            // A finished activity keeps the earlier value, so a screen that closes at once does
            // not replace the one it came from.
            showing = a.isFinishing() ? showing : a;
            // Removes the intent from the queue; null ends the loop.
            intent = shadowOf(a).getNextStartedActivity();
        }
        if (showing == null) throw new AssertionError("every launched activity finished");
        // Lets posted and delayed work settle before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("START: showing " + showing.getClass().getName());
        System.out.println("START: texts " + texts(showing.getWindow().getDecorView()));
        View decor = showing.getWindow().getDecorView();
        // The decor view takes the configured screen of 360 by 640 dp at xhdpi (density 2), so the
        // bitmap is at most 720 by 1280 pixels; NATIVE graphics mode makes draw fill in real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/screenshots/start.png"));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screenshot " + png.getAbsolutePath());
        // Closing destroys each activity; the idle below runs the work that teardown posts before
        // the server goes away.
        for (ActivityController<? extends Activity> c : controllers) c.close();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Depth-first in child order, so texts come out in layout order; any shown TextView counts,
     * including subclasses such as buttons and edit fields, and hidden ones are skipped.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
