package melteto.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import melteto.stub.ApiServer;

/**
 * Runs the app under Robolectric against the stand-in API server of stubs/server: the server's
 * address goes into DataEngine's "apiurl" setting, and waitUntil lets the main looper deliver the
 * answers while the requests run.
 */
public final class AppRunner {

    private AppRunner() {
    }

    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(System.getProperty("melteto.seed", "stubs/server/seed.json"));
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(DataEngine.PREFERENCES_API_URL, server.baseUrl()).commit();
        return server;
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("Timed out waiting until " + what);
    }
}
