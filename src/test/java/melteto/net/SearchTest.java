/*
 * Drives MainActivity under Robolectric to check the recipe search screens. Each test opens a
 * section with open(), types a word and clicks search with search(), then uses page() to poll
 * until the ViewPager's child SearchSlidePageFragment for a given index has its view and the
 * expected number of loaded recipes; cellText() then reads the labels of a cell. launchApp runs
 * before each test and keeps the controller, so a test can recreate the activity, after which both
 * the activity field and the fragment must be fetched again.
 */
package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import melteto.net.MainActivity.MeltetoFragment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends TestSupport {

    /**
     * Kept only so a test can call recreate(); after that, controller.get() returns the new
     * activity and the old one must not be used.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launchApp() {
        controller = TestSupport.launch();
        activity = controller.get();
    }

    /**
     * TestSupport.shown idles the main looper for a second so the fragment transaction commits,
     * then returns whatever sits in the container; the cast is unchecked, so the section must show
     * a SearchFragment.
     */
    private SearchFragment open(MeltetoFragment section) {
        activity.changeViewToFragment(section);
        return TestSupport.shown(activity);
    }

    /**
     * Both views are looked up on the activity, so this acts on whichever search section is shown
     * at the time.
     */
    private void search(String word) {
        ((EditText) activity.findViewById(R.id.searchfield)).setText(word);
        activity.findViewById(R.id.searchBtn).performClick();
    }

    /** Waits for the given page of results and returns it. */
    private static SearchSlidePageFragment page(SearchFragment search, int index, int recipes) {
        // A one-element array, because the lambda cannot assign to a local variable.
        SearchSlidePageFragment[] found = new SearchSlidePageFragment[1];
        // The count is part of the condition because the page's fragment and view can exist before
        // its results arrive; waiting only for the view could read empty cells.
        AppRunner.waitUntil("page " + index + " with " + recipes + " recipes", () -> {
            for (Fragment f : search.getChildFragmentManager().getFragments()) {
                if (f instanceof SearchSlidePageFragment && ((SearchSlidePageFragment) f).getPage() == index
                        && f.getView() != null && ((SearchSlidePageFragment) f).getLoadedRecipesCount() == recipes) {
                    found[0] = (SearchSlidePageFragment) f;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * cell is the id of one cell container on the page (cell1, cell2, ...), and id is a view
     * inside that cell, such as its label or like count.
     */
    private static String cellText(SearchSlidePageFragment page, int cell, int id) {
        return ((TextView) page.getView().findViewById(cell).findViewById(id)).getText().toString();
    }

    @Test
    public void searchShowsPagesOfResultsAndOpensOne() {
        SearchFragment search = open(MeltetoFragment.FRAGMENT_SEARCH);
        search("keitto");
        // For "keitto", page 0 holds 6 recipes and page 1 holds 2, so the pager reports 2 pages
        // for 8 matches.
        SearchSlidePageFragment first = page(search, 0, 6);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Sienikeitto", cellText(first, R.id.cell1, R.id.celllabel));
        assertEquals("27", cellText(first, R.id.cell1, R.id.countliked));
        assertEquals("5", cellText(first, R.id.cell1, R.id.countcommented));
        ImageView image = (ImageView) first.getView().findViewById(R.id.cell1).findViewById(R.id.cellimage);
        // The image loads asynchronously; a width of 128 shows the small variant is used while the
        // high-quality preference is off.
        AppRunner.waitUntil("the cell's image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(128, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // Moving to item 1 makes the pager build page 1; with only 2 recipes there, cell3 stays
        // invisible.
        pager.setCurrentItem(1);
        SearchSlidePageFragment second = page(search, 1, 2);
        assertEquals("Kermainen lohikeitto", cellText(second, R.id.cell2, R.id.celllabel));
        assertEquals(View.INVISIBLE, second.getView().findViewById(R.id.cell3).getVisibility());

        // The first page's view still exists, because the ViewPager keeps the page next to the
        // current one.
        image.performClick();
        Intent intent = TestSupport.nextStartedActivity();
        assertEquals(RecipeViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sienikeitto", ((Recipe) intent.getParcelableExtra("Recipe")).name);
    }

    @Test
    public void imageLinksMoveToThePublicHostAndKeepTheirScheme() throws Exception {
        // The hosts in the JSON differ from the public one; the assertions show that
        // RecipeFromJSON rewrites only the host and keeps each URL's scheme.
        Recipe recipe = Recipe.RecipeFromJSON(new JSONObject().put("id", 1).put("title", "Keitto").put("image", new JSONObject()
                .put("square_128", "https://203.0.113.34/s.png").put("rectangle_300", "https://203.0.113.34/r.png")
                .put("large_1024", "http://203.0.113.34/l.png")));
        // square_128 becomes thumbnailSmall, rectangle_300 becomes thumbnailLarge and large_1024
        // becomes imageLarge.
        assertEquals("https://www.melteto.net/s.png", recipe.thumbnailSmall);
        assertEquals("https://www.melteto.net/r.png", recipe.thumbnailLarge);
        assertEquals("http://www.melteto.net/l.png", recipe.imageLarge);
    }

    @Test
    public void aWordWithNoMatchShowsNoCells() {
        SearchFragment search = open(MeltetoFragment.FRAGMENT_SEARCH);
        search("xyzzy");
        // Zero results still give one page, with cell1 hidden.
        SearchSlidePageFragment first = page(search, 0, 0);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, first.getView().findViewById(R.id.cell1).getVisibility());
    }

    @Test
    public void orderSettingsAndTheLastWordChangeTheSearch() {
        SearchFragment search = open(MeltetoFragment.FRAGMENT_SEARCH);
        search("keitto");
        page(search, 0, 6);
        // One click switches the label to "Suosituimmat" and reloads with order=popular, which the
        // server sorts by likes instead of newest id.
        activity.findViewById(R.id.orderByBtn).performClick();
        assertEquals("Suosituimmat", ((TextView) activity.findViewById(R.id.orderByBtn)).getText().toString());
        // page() is called inside the condition because the reload may replace the page fragment
        // that was found earlier.
        AppRunner.waitUntil("the most liked first", () -> "Kermainen lohikeitto".equals(cellText(page(search, 0, 6), R.id.cell1, R.id.celllabel)));

        // commit() writes the preference synchronously, so it is in place before closing the right
        // drawer applies the settings and reloads with the 300-pixel images.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ss_hqimages", true).commit();
        activity.onNavigationDrawerClosed(activity.findViewById(R.id.right_drawer));
        ImageView image = (ImageView) page(search, 0, 6).getView().findViewById(R.id.cell1).findViewById(R.id.cellimage);
        AppRunner.waitUntil("the large image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300);

        // The search field keeps "keitto" across leaving the section and coming back, and the
        // results load again.
        activity.changeViewToFragment(MeltetoFragment.FRAGMENT_HOME);
        SearchFragment reopened = open(MeltetoFragment.FRAGMENT_SEARCH);
        assertEquals("keitto", ((EditText) activity.findViewById(R.id.searchfield)).getText().toString());
        assertNotNull(page(reopened, 0, 6));
    }

    @Test
    public void ownCopiedAndClipboardListsNeedALogin() {
        // Until someone logs in, the own-recipes section shows notloggedlayout; after logIn,
        // mainlayout shows and the order button is gone for this list.
        SearchFragment own = open(MeltetoFragment.FRAGMENT_OWNRECIPES);
        assertTrue(activity.findViewById(R.id.notloggedlayout).isShown());
        TestSupport.logIn("maija", "mansikka");
        assertTrue(activity.findViewById(R.id.mainlayout).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.orderByBtn).getVisibility());
        page(own, 0, 6);
        // After recreate, the old activity is destroyed, so the fragment is looked up again from
        // the new activity's container.
        controller.recreate();
        activity = controller.get();
        own = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        page(own, 0, 6).getView().findViewById(R.id.cell1).findViewById(R.id.cellimage).performClick();
        assertEquals("Mummon pullat", ((Recipe) TestSupport.nextStartedActivity().getParcelableExtra("Recipe")).name);
        // A word filters the own list too, from 6 recipes down to 4.
        search("keitto");
        assertEquals("Porkkanakeitto", cellText(page(own, 0, 4), R.id.cell1, R.id.celllabel));

        SearchFragment copied = open(MeltetoFragment.FRAGMENT_COPIEDRECIPES);
        // Switching to another list clears the search word.
        assertEquals("", ((EditText) activity.findViewById(R.id.searchfield)).getText().toString());
        assertEquals("Nopea kanawokki", cellText(page(copied, 0, 1), R.id.cell1, R.id.celllabel));
        SearchFragment clipboard = open(MeltetoFragment.FRAGMENT_CLIPBOARD);
        assertEquals("Kalakeitto", cellText(page(clipboard, 0, 3), R.id.cell1, R.id.celllabel));
        assertEquals("Leikepöytä", activity.getSupportActionBar().getTitle());

        // Logging out straight through DataEngine is enough for the shown fragment to switch back
        // to notloggedlayout without reopening it.
        DataEngine.getInstance().logout();
        assertTrue(activity.findViewById(R.id.notloggedlayout).isShown());
    }
}
