package melteto.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import melteto.stub.ApiServer;

/** Shared steps of the tests: the app as a user reaches it, against a fresh stand-in server. */
abstract class TestSupport {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    /** The activities that the test started; its end closes them, as a user leaving the app does. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        // DataEngine's client outlives the test: a request still under way would answer into the
        // next one. Its answers posted by then are dropped with this test's main looper.
        Field client = DataEngine.class.getDeclaredField("client");
        client.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(DataEngine.getInstance())).getThreadPool();
        for (long end = System.currentTimeMillis() + 20000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        server.stop();
    }

    /** The fragment in the activity's content container once a second has passed for its transaction. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ActivityController<MainActivity> launch() {
        return started(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static <T extends Activity> ActivityController<T> started(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** Logs in as the app does after the dialog, and waits for the answer. */
    static void logIn(String username, String password) {
        DataEngine.getInstance().login(username, password, (success, status) -> { });
        AppRunner.waitUntil("logged in", () -> DataEngine.getInstance().isLoggedIn());
    }

    /** The title of the error popup that KokkiUtils shows, or 0 while there is none. */
    static int errorPopupTitle(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment popup = (DialogFragment) activity.getFragmentManager().findFragmentByTag("connection_error");
        return popup == null ? 0 : popup.getArguments().getInt("title");
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The login item's title as the action bar shows it now. */
    static CharSequence loginItemTitle(ActionBarWithLoginActivity activity) {
        Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.main, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_login).getTitle();
    }
}
