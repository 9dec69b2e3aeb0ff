package nl.brivilio.receptenmaker;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import stubserver.StandInServer;

/** Starts the stand-in server on 127.0.0.1 and points the app's base-URL setting at it. */
final class TestSupport {
    private TestSupport() {}


    static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences("appVariables", Context.MODE_PRIVATE).edit()
                .putString("baseUrl", server.baseUrl()).commit();
        return server;
    }

    /** Runs main-looper tasks until cond holds; worker threads post their replies meanwhile. */
    static void idleMainUntil(BooleanSupplier cond, long timeoutMs) {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out after " + timeoutMs + " ms");
            main.poll(50);
            main.idle();
        }
    }
}
