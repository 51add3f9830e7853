/*
 * Exercises RecipeViewActivity, which fetches one recipe from the server, builds HTML into its
 * fragment's mHtmlData and loads that HTML in the fragment's web view. open builds the activity
 * from a Recipe extra that carries only the identifier. page polls until both mHtmlData and the
 * web view's loaded data contain a given text. click hands a link to the web view client and then
 * idles the looper. Results are read from the page, toasts, error popups and started intents.
 * After the add-to-list and copy actions, the server's JSON data is checked as well.
 */
package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipeViewTest extends TestSupport {

    @Before
    public void launchApp() {
        TestSupport.launch();
    }

    private static ActivityController<RecipeViewActivity> open(int id) {
        // Only the identifier is set; the name and the other fields are empty, null or zero, so
        // everything the page shows has to come from the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeViewActivity.class)
                .putExtra("Recipe", new Recipe(id, "", null, null, null, 0, 0, null));
        return TestSupport.started(Robolectric.buildActivity(RecipeViewActivity.class, intent).setup());
    }

    private static RecipeViewActivity.RecipeViewFragment fragment(RecipeViewActivity activity) {
        return (RecipeViewActivity.RecipeViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The page once it has loaded with the given text. */
    private static String page(RecipeViewActivity activity, String text) {
        // Both conditions are needed. mHtmlData may be set before the web view gets it, and
        // requiring the text in the loaded data rules out the loading or error page.
        AppRunner.waitUntil("the page with " + text, () -> fragment(activity).mHtmlData != null
                && shadowOf(fragment(activity).webView).getLastLoadDataWithBaseURL().data.contains(text));
        return fragment(activity).mHtmlData;
    }

    private static void click(RecipeViewActivity activity, String link) {
        WebView webView = fragment(activity).webView;
        // Unlike the home test's click, the return value is not asserted here; idling then runs
        // the popups and toasts the link posts.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/html/" + link);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String text) {
        // Toasts follow a server round trip, so this polls until the latest toast has exactly this
        // text.
        AppRunner.waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recipeIsRenderedAndKeptOnRotation() throws Exception {
        ActivityController<RecipeViewActivity> controller = open(1);
        // Waits for the author line, which ensures the whole page has been built.
        String page = page(controller.get(), "Reseptin tekijä: maija");
        assertTrue(page.contains("<h1>Kermainen lohikeitto</h1>"));
        assertTrue(page.contains("slickercontainer"));
        assertTrue(page.contains(server.baseUrl() + "images/1/1/large.png"));
        assertTrue(page.contains("<br><b>Keitto</b>:<br>"));
        assertTrue(page.contains("<b>400 g</b> lohifileetä"));
        assertTrue(page.contains("<i class='icon-clock'></i> 30 - 60 min"));
        assertTrue(page.contains("<p>Kuori ja paloittele perunat"));
        assertTrue(page.contains("<p><i>Mummon resepti, joka ei petä koskaan.</i></p>"));
        assertTrue(page.contains("%%copytodesk%%"));
        for (String asset : new String[] {"recipe-style.css", "flexslider.css", "jquery-1.11.2.min.js", "slick/slick.js", "slick/slick.css"}) {
            assertTrue(asset, page.contains(asset));
            // Opening each referenced asset proves the file ships in the app's assets, since open
            // throws if it is missing.
            controller.get().getAssets().open("html/" + asset).close();
        }

        // With the server stopped before recreation, the HTML must come from saved state rather
        // than a new fetch.
        server.stop();
        controller.recreate();
        assertTrue(fragment(controller.get()).mHtmlData.contains("Kermainen lohikeitto"));
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.connection_error_panel).getVisibility());
        // The share text shows that mRecipeName also survives recreation.
        controller.get().shareTwitter(fragment(controller.get()).mRecipeName);
        assertTrue(TestSupport.nextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text=Kermainen%20lohikeitto"));
    }

    @Test
    public void partnerRecipeShowsThePartnerAndOneImage() throws Exception {
        // Recipe 3 belongs to a partner, so the page shows the partner's name, a single image
        // container and no author line.
        String page = page(open(3).get(), "Kotimaan Mylly");
        assertTrue(page.contains("image-container-single"));
        assertFalse(page.contains("Reseptin tekijä"));

        // Without the partner's name the page falls back to the author line.
        server.data().getJSONArray("partners").getJSONObject(0).remove("name");
        assertTrue(page(open(3).get(), "Mustikkapiirakka").contains("Reseptin tekijä: mylly"));
    }

    @Test
    public void serverErrorShowsThePanelAndATapLoadsAgain() throws Exception {
        server.stop();
        RecipeViewActivity activity = open(1).get();
        View panel = activity.findViewById(R.id.connection_error_panel);
        AppRunner.waitUntil("the error panel", () -> panel.getVisibility() == View.VISIBLE);

        // A new server is started and stored in the shared field, since the old one was stopped.
        server = AppRunner.startServer();
        panel.performClick();
        page(activity, "Kermainen lohikeitto");
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // A recipe missing its introduction is also treated as an error: the panel returns and the
        // progress circle is hidden again.
        server.data().getJSONArray("recipes").getJSONObject(0).remove("introduction");
        panel.performClick();
        AppRunner.waitUntil("the error panel for a recipe with a field missing", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressCircle).getVisibility());
    }

    @Test
    public void ingredientsAndCopyNeedALoginAndHappenOnce() throws Exception {
        RecipeViewActivity activity = open(2).get();
        page(activity, "Nopea kanawokki");
        click(activity, "add_to_cart");
        assertEquals(R.string.error_notlogged_title, TestSupport.errorPopupTitle(activity));
        // The not-logged-in popup is a fragment tagged "connection_error". Removing it makes sure
        // the next check concerns a popup raised by the copy link.
        activity.getFragmentManager().beginTransaction()
                .remove(activity.getFragmentManager().findFragmentByTag("connection_error")).commitNow();
        click(activity, "%%copytodesk%%");
        assertEquals(R.string.error_notlogged_title, TestSupport.errorPopupTitle(activity));

        TestSupport.logIn("maija", "mansikka");
        // Waits for the default list, which the add-to-list action needs after login.
        AppRunner.waitUntil("the default list", () -> DataEngine.getInstance().getDefaultShoppingListId() == 1);
        click(activity, "add_to_cart");
        waitForToast(activity.getString(R.string.toast_ingredients_added_to_shopplist));
        // The ingredients were written to the server's first shopping list.
        assertTrue(server.data().getJSONArray("shoppinglists").getJSONObject(0).toString().contains("kanasuikaleita"));
        // A second add of the same recipe is refused with the already-added toast, with no
        // duplicate entries.
        click(activity, "add_to_cart");
        waitForToast(activity.getString(R.string.toast_ingredients_already_added));

        click(activity, "%%copytodesk%%");
        waitForToast(activity.getString(R.string.toast_recipe_copied_to_deskdrawer));
        // The copy is appended as the fourteenth recipe, index 13, and is owned by author id 1,
        // the id the login test gets for this user.
        assertEquals(14, server.data().getJSONArray("recipes").length());
        assertEquals(1, server.data().getJSONArray("recipes").getJSONObject(13).getInt("authorId"));
        click(activity, "%%copytodesk%%");
        waitForToast(activity.getString(R.string.toast_recipe_already_copied_to_deskdrawer));
    }

    @Test
    public void aUserWithoutADefaultListIsToldSo() {
        // This user has no default shopping list in the server data, so adding ingredients raises
        // its own popup.
        TestSupport.logIn("pekka", "puolukka");
        RecipeViewActivity activity = open(1).get();
        page(activity, "Kermainen lohikeitto");
        click(activity, "add_to_cart");
        assertEquals(R.string.error_nodefaultshoppinglist_title, TestSupport.errorPopupTitle(activity));
    }

    @Test
    public void backlightLinksAndUp() {
        RecipeViewActivity activity = open(1).get();
        page(activity, "Kermainen lohikeitto");
        // The first press hides the action bar, keeps the screen on and changes the label. The
        // second press undoes this, and idling one second lets the delayed reshow of the action
        // bar run.
        activity.findViewById(R.id.backlightBtn).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Näyttö päällä", ((TextView) activity.findViewById(R.id.backlightLabel)).getText().toString());
        activity.findViewById(R.id.backlightBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        click(activity, "%%webpage");
        assertEquals("http://www.melteto.net/reseptit/nayta/1/", TestSupport.nextStartedActivity().getDataString());
        click(activity, "%%feedback");
        assertTrue(TestSupport.nextStartedActivity().getDataString().startsWith("mailto:palaute@mail.example"));
        // The up item is handled, and the declared parent of the recipe view is MainActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }

    @Test
    public void shareMenuTargets() {
        RecipeViewActivity activity = open(1).get();
        String name = "Kermainen lohikeitto";
        page(activity, name);
        activity.shareFacebook(name);
        // The share address is URL-encoded twice: the name's space, already %20 in the recipe
        // address, becomes %2520 once that whole address is encoded as the u parameter.
        assertTrue(TestSupport.nextStartedActivity().getDataString().startsWith(
                "http://www.facebook.com/share.php?u=http%3A%2F%2Fwww.cookbook.example%2Freseptit%2Fnayta%2F1%2FKermainen%2520lohikeitto%3Futm_source%3Dcookbookapp%26utm_medium%3Dfacebook%26utm_campaign%3Drecipeview&title="));
        activity.shareTwitter(name);
        assertTrue(TestSupport.nextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text=Kermainen%20lohikeitto"));
        activity.shareEmail(name, fragment(activity).mEmailData);
        String mail = TestSupport.nextStartedActivity().getDataString();
        assertTrue(mail.startsWith("mailto:?subject=Kermainen%20lohikeitto"));
        assertTrue(mail.contains("Raaka-aineet"));

        // With activity checking on, starting an intent that no installed app resolves fails. The
        // messaging share therefore takes its error path and raises a popup.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.shareWhatsApp(name);
        assertEquals(R.string.share_error_whatsapp_title, TestSupport.errorPopupTitle(activity));
        // Email share is called again with checking on; the test only requires that this call does
        // not throw.
        activity.shareEmail(name, fragment(activity).mEmailData);
    }
}
