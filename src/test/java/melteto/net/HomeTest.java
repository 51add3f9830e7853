/*
 * Exercises the home screen: the HTML page MainActivity builds from server data and loads into its
 * web view, the links in it, the update panel, and the rate-the-app prompt. The prompt's counters
 * and flags live in the activity's "MainActivity" shared preferences. Each test first edits the
 * server's data or those preferences, then launches through TestSupport and reads the page with
 * loadHome. Links are followed by calling the web view client's shouldOverrideUrlLoading directly
 * with an asset URL. The test then checks the fragment now shown, the intent started or the popup
 * raised.
 */
package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    private static String loadHome(MainActivity activity) {
        // Runs the work queued on the main looper during launch before polling starts, so the page
        // request has actually been made.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        AppRunner.waitUntil("the home page is loaded", () -> StartApp.homePage(webView) != null);
        return StartApp.homePage(webView);
    }

    /**
     * One day in milliseconds. The L suffix makes the arithmetic long, so values such as 4 * DAY
     * stay long as well.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static Fragment click(MainActivity activity, String link) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // Requires the client to handle the link itself; a false return would leave the web view
        // to navigate to the asset URL on its own.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/html/" + link));
        return TestSupport.shown(activity);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. An activity's getPreferences file is named after its class, so
        // these are the same keys MainActivity reads and writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    @Test
    public void homeShowsTodaysFourRecipesFromTheServer() {
        MainActivity activity = TestSupport.launch().get();
        String page = loadHome(activity);
        for (String name : new String[] {"Kermainen lohikeitto", "Nopea kanawokki", "Mustikkapiirakka", "Kasvislasagne"}) {
            assertTrue(name, page.contains(name));
        }
        // Every placeholder token in the template must have been replaced by recipe data.
        assertFalse(page.contains("%todaysrecipename-"));
        // Image addresses are built from the server's base URL, so they point at the running test
        // server.
        assertTrue(page.contains(server.baseUrl() + "images/1/0/large_1024.png"));
        assertEquals("Melteto", activity.getSupportActionBar().getTitle());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.update_app_panel).getVisibility());
        // Checked on the comment-stripped page, so prompt markup that sits only inside comments
        // still counts as absent.
        assertFalse(StartApp.visible(page).contains("rateapp"));
        assertFalse(StartApp.visible(page).contains("Melteto myös tabletille"));
    }

    @Test
    public void updatePanelShowsForANewerVersionAndOpensTheStore() throws Exception {
        // Changed before launch so that the first fetch already sees the higher client version.
        server.data().getJSONObject("clientversions").put("android", "23");
        MainActivity activity = TestSupport.launch().get();
        loadHome(activity);
        View panel = activity.findViewById(R.id.update_app_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.performClick();
        assertEquals("market://details?id=melteto.net", TestSupport.nextStartedActivity().getDataString());
    }

    @Test
    public void serverErrorShowsTheRetryPageAndItsLinkLoadsAgain() throws Exception {
        // The removed value is kept so it can be put back before the retry.
        Object daily = server.data().remove("daily");
        MainActivity activity = TestSupport.launch().get();
        // The error page offers the retry link token.
        assertTrue(loadHome(activity).contains("%%retryconnection"));

        server.data().put("daily", daily);
        // With the data restored, following the retry link must lead to the full recipe page.
        click(activity, "%%retryconnection");
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        AppRunner.waitUntil("the recipes", () -> StartApp.homePage(webView).contains("Kermainen lohikeitto"));
    }

    @Test
    public void dataWithoutOneOfTheTagsShowsTheFailsafePage() throws Exception {
        // Only one of the daily tags is dropped, yet the page shows no recipes at all: a failsafe
        // page replaces the whole list.
        server.data().getJSONObject("daily").remove("sweet");
        String page = loadHome(TestSupport.launch().get());
        assertFalse(page.contains("Kermainen lohikeitto"));
        assertFalse(StartApp.visible(page).contains("Päivän reseptit"));
        assertTrue(StartApp.visible(page).contains("Hae ideoita"));
    }

    @Test
    public void linksOfThePageDoWhatTheySay() {
        MainActivity activity = TestSupport.launch().get();
        loadHome(activity);

        click(activity, "%%todaysrecipe-sweet");
        Intent recipe = TestSupport.nextStartedActivity();
        assertEquals(RecipeViewActivity.class.getName(), recipe.getComponent().getClassName());
        // The sweet slot of the default data is recipe 3, passed to the recipe activity as a
        // Parcelable extra.
        assertEquals(3, ((Recipe) recipe.getParcelableExtra("Recipe")).identifier);
        click(activity, "%%feedback");
        assertTrue(TestSupport.nextStartedActivity().getDataString().contains("Android%20Palaute&body="));
        click(activity, "%%webpage");
        assertEquals("http://www.melteto.net", TestSupport.nextStartedActivity().getDataString());
        click(activity, "%%ownpages");
        // Before a login, the own-pages link raises the not-logged-in popup instead of starting an
        // activity.
        assertEquals(R.string.error_notlogged_title, TestSupport.errorPopupTitle(activity));
        assertTrue(click(activity, "%%clipboard") instanceof ClipboardFragment);
        // Back returns to the home section, which loads its page again. loadHome waits for that
        // page because the next click goes through the web view that is present then.
        activity.onBackPressed();
        loadHome(activity);
        assertTrue(click(activity, "%%shopplinglist") instanceof ShoppingListFragment);
        activity.onBackPressed();
        loadHome(activity);
        assertTrue(click(activity, "%%info") instanceof InfoFragment);
        activity.onBackPressed();
        loadHome(activity);
        // The query part is decoded into the search field, so %20 becomes a space.
        assertTrue(click(activity, "%%search?freeText=kala%20keitto") instanceof SearchFragment);
        assertEquals("kala keitto", ((EditText) activity.findViewById(R.id.searchfield)).getText().toString());
        assertEquals("Reseptihaku", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        loadHome(activity);
        // After the login the same own-pages link opens the user's page instead of the popup.
        TestSupport.logIn("maija", "mansikka");
        click(activity, "%%ownpages");
        assertEquals("http://www.melteto.net/kayttajat/maija/", TestSupport.nextStartedActivity().getDataString());
    }

    @Test
    public void rateAppAsksOnTheFourthLaunchAfterThreeDaysAndRemindsTwoDaysAfterALike() {
        // With a stored count of 3, this launch makes the fourth, as the name says. The first
        // launch was 4 days ago, past the three-day wait, so the prompt is shown.
        prefs().edit().putLong("kotikokkirateapp-count-v22", 3)
                .putLong("kotikokkirateapp-firstlaunch-v22", System.currentTimeMillis() - 4 * DAY).commit();
        MainActivity activity = TestSupport.launch().get();
        String page = loadHome(activity);
        assertTrue(StartApp.visible(page).contains("%%rateapp-liked-yes"));
        assertTrue(StartApp.visible(page).contains("Melteto myös tabletille"));

        click(activity, "%%rateapp-liked-yes");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rateapp_positive_title),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        // Answering records that the user has been asked, and the page is then rebuilt without the
        // prompt.
        assertTrue(prefs().getBoolean("kotikokkirateapp-asked-v22", false));
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        AppRunner.waitUntil("the page without the prompt", () -> !StartApp.homePage(webView).contains("%%rateapp"));

        // Puts the ask-again time two days back so the reminder is due. The retry link reloads the
        // page so it can appear.
        prefs().edit().putLong("kotikokkirateapp-askagain-time-v22", System.currentTimeMillis() - 2 * DAY).commit();
        click(activity, "%%retryconnection");
        AppRunner.waitUntil("the reminder", () -> StartApp.homePage(webView).contains("%%rateapp-review-yes"));
        click(activity, "%%rateapp-review-yes");
        assertEquals("market://details?id=melteto.net", TestSupport.nextStartedActivity().getDataString());
        // Reviewing records the review and clears ask-again, so no later reminder is due.
        assertTrue(prefs().getBoolean("kotikokkirateapp-reviewed-v22", false));
        assertFalse(prefs().getBoolean("kotikokkirateapp-askagain-v22", true));
    }

    @Test
    public void rateAppDislikeOffersFeedbackAndNoReminder() {
        // Count 5 and five days since first launch, so the prompt is shown.
        prefs().edit().putLong("kotikokkirateapp-count-v22", 5)
                .putLong("kotikokkirateapp-firstlaunch-v22", System.currentTimeMillis() - 5 * DAY).commit();
        MainActivity activity = TestSupport.launch().get();
        loadHome(activity);
        click(activity, "%%rateapp-liked-no");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rateapp_negative_title),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog button, including the start of the mail intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.nextStartedActivity().getDataString().startsWith("mailto:"));
        assertTrue(prefs().getBoolean("kotikokkirateapp-asked-v22", false));
        // After a dislike the ask-again flag must not be true, so no reminder follows.
        assertFalse(prefs().getBoolean("kotikokkirateapp-askagain-v22", false));
    }

    @Test
    public void rateAppPromptWaitsForThreeDays() {
        // The count is high but only two days have passed, so the day rule alone keeps the prompt
        // away.
        prefs().edit().putLong("kotikokkirateapp-count-v22", 9)
                .putLong("kotikokkirateapp-firstlaunch-v22", System.currentTimeMillis() - 2 * DAY).commit();
        assertFalse(loadHome(TestSupport.launch().get()).contains("%%rateapp"));
    }

    @Test
    public void restoredHomeShowsItsPageWithoutANewRequest() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        loadHome(controller.get());
        // With the server stopped, the page after recreation can only come from saved state, not
        // from a new request.
        server.stop();
        controller.recreate();
        // Two seconds of looper time let any delayed load run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(StartApp.homePage((WebView) controller.get().findViewById(R.id.webview)).contains("Kasvislasagne"));
    }
}
