package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import melteto.stub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String loadHome(MainActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        AppRunner.waitUntil("the home page is loaded", () -> StartApp.homePage(webView) != null);
        return StartApp.homePage(webView);
    }

    @Test
    public void homeShowsTodaysFourRecipesFromTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = loadHome(activity);
        for (String name : new String[] {"Kermainen lohikeitto", "Nopea kanawokki", "Mustikkapiirakka", "Kasvislasagne"}) {
            assertTrue(name, page.contains(name));
        }
        assertFalse(page.contains("%todaysrecipename-"));
        assertTrue(page.contains(server.baseUrl() + "images/1/0/large_1024.png"));
        assertEquals("Melteto", activity.getSupportActionBar().getTitle());
    }
}
