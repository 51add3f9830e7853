/*
 * Covers moving between MainActivity's sections: the navigation drawer list, back handling with
 * the end drawer and rotation, the info section, and what a first launch writes to preferences.
 * imageSizeBox reads the large-image checkbox from the search settings, so tests can compare that
 * UI with the default shared preference behind it. Each test launches through TestSupport. The
 * tablet test adds a large-screen qualifier, and the intro test seeds a legacy preference file
 * before its first launch.
 */
package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import melteto.net.MainActivity.MeltetoFragment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends TestSupport {

    private static CheckBoxPreference imageSizeBox(MainActivity activity) {
        // The settings are a framework PreferenceFragment, so they are looked up in the platform
        // fragment manager, not the support manager that holds the sections.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.search_settings);
        return (CheckBoxPreference) settings.findPreference("ss_hqimages");
    }

    @Test
    public void drawerListsTheSectionsAndOpensThePickedOne() {
        MainActivity activity = TestSupport.launch().get();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The drawer has seven rows: row 2 is the shopping list and row 6 is the info section.
        assertEquals(7, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("☑", ((TextView) row.findViewById(R.id.drawer_symbol)).getText().toString());
        assertEquals("Ostoslista", ((TextView) row.findViewById(R.id.drawer_title)).getText().toString());

        // The id argument is simply the position, 6.
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        assertTrue(shown(activity) instanceof InfoFragment);
        assertEquals("Tietoa", activity.getSupportActionBar().getTitle());

        assertEquals("Versio 2.2", ((TextView) activity.findViewById(R.id.info_version)).getText().toString());
        activity.findViewById(R.id.info_website).performClick();
        assertEquals("http://www.melteto.net", TestSupport.nextStartedActivity().getDataString());
        activity.findViewById(R.id.info_feedback).performClick();
        assertTrue(TestSupport.nextStartedActivity().getDataString().startsWith("mailto:palaute@mail.example"));
    }

    @Test
    public void backClosesTheRightDrawerThenGoesHomeThenLeaves() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity activity = controller.get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        activity.changeViewToFragment(MeltetoFragment.FRAGMENT_SHOPPINGLIST);
        assertTrue(shown(activity) instanceof ShoppingListFragment);

        // Opened without animation so that isDrawerOpen is already true on the next line.
        drawer.openDrawer(GravityCompat.END, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // With the end drawer open, back only closes it and the shopping list section stays.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof ShoppingListFragment);

        // The shown section must survive recreation of the activity.
        controller.recreate();
        activity = controller.get();
        assertTrue(shown(activity) instanceof ShoppingListFragment);

        // From a section other than home, back returns home without finishing; from home, back
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void firstLaunchOnATabletTicksTheLargeImagesBox() {
        MainActivity activity = TestSupport.launch().get();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ss_hqimages", false));
        assertTrue(imageSizeBox(activity).isChecked());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aSectionOutsideTheDrawerCannotBeShown() {
        // The placeholder is not a drawer section, so changeViewToFragment is expected to reject
        // it with IllegalArgumentException.
        TestSupport.launch().get().changeViewToFragment(MeltetoFragment.FRAGMENT_PLACEHOLDER);
    }

    @Test
    public void firstLaunchSetsDefaultsAndShowsTheLegacyIntroOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // A saved shopping list in the legacy "melteto" preference file makes the first launch
        // show the shopping-list version of the intro.
        app.getSharedPreferences("melteto", 0).edit().putString("shoppinglist", "maito;leipä").commit();

        MainActivity activity = TestSupport.launch().get();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals(app.getString(R.string.rateapp_intro_content_shoppinglist),
                ((TextView) intro.findViewById(R.id.textView2)).getText().toString());
        // The first launch sets the launch count to 1 and stores a first-launch time.
        assertEquals(1, activity.getPreferences(0).getLong("kotikokkirateapp-count-v22", 0));
        assertTrue(activity.getPreferences(0).getLong("kotikokkirateapp-firstlaunch-v22", 0) > 0);
        // Without the large qualifier the large-image setting is stored as false; a true default
        // would expose a missing write.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ss_hqimages", true));
        assertFalse(imageSizeBox(activity).isChecked());

        // Clearing the latest dialog means a null result below proves that the second launch
        // showed no intro.
        ShadowAlertDialog.reset();
        activity = TestSupport.launch().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Each launch raises the count by one, so it reads 2 here.
        assertEquals(2, activity.getPreferences(0).getLong("kotikokkirateapp-count-v22", 0));
    }
}
