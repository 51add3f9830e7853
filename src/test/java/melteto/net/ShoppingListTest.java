/*
 * Tests the shopping list screen against the server, whose data a test can read and change through
 * server.data(). A test logs in with TestSupport.logIn before opening the list, or opens it logged
 * out. waitForItems polls until both the adapter count and the number of rendered rows match, so
 * row() can read child views. Menu actions go straight to the fragment's onOptionsItemSelected or
 * onContextItemSelected with a RoboMenuItem; confirm then presses the dialog's positive button and
 * drains the main looper.
 */
package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import melteto.net.MainActivity.MeltetoFragment;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest extends TestSupport {

    private MainActivity activity;

    @Before
    public void launchApp() {
        activity = TestSupport.launch().get();
    }

    private ShoppingListFragment open() {
        activity.changeViewToFragment(MeltetoFragment.FRAGMENT_SHOPPINGLIST);
        return TestSupport.shown(activity);
    }

    private ListView waitForItems(int count) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The adapter can report the new count before the ListView lays out its rows; row() reads
        // getChildAt, so both counts must match.
        AppRunner.waitUntil(count + " items", () -> list.getCount() == count && list.getChildCount() == count);
        return list;
    }

    private static TextView row(ListView list, int position) {
        return (TextView) list.getChildAt(position).findViewById(R.id.label);
    }

    /** The item names of the seed user's first list as the server now holds them. */
    private String serverItems() {
        // Each name ends with ';', so "maito;ruisleipä;" means two items and an empty list gives
        // "".
        JSONArray items = server.data().optJSONArray("shoppinglists").optJSONObject(0).optJSONArray("items");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            names.append(items.optJSONObject(i).optString("name")).append(';');
        }
        return names.toString();
    }

    private void confirm(ShoppingListFragment fragment, int menuItem) {
        // The RoboMenuItem carries only the id; the positive click and the idle run the delete
        // that the dialog posts.
        fragment.onOptionsItemSelected(new RoboMenuItem(menuItem));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deletes one row through its context menu. */
    private static void deleteRow(ShoppingListFragment fragment, ListView list, int position) {
        // A RoboMenuItem has no menu info of its own, so this one returns what a long-pressed
        // ListView row would give: its view, position and id.
        fragment.onContextItemSelected(new RoboMenuItem(R.id.action_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        });
    }

    @Test
    public void listsItemsAddCheckAndDelete() {
        TestSupport.logIn("maija", "mansikka");
        ShoppingListFragment fragment = open();
        // The seed user maija has 2 lists, the second titled "Juhlat", and 3 items on the first; a
        // row shows amount, unit and name ("2 dl maito"), while the server's item name is "maito".
        ListView list = waitForItems(3);
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Juhlat", spinner.getAdapter().getItem(1));
        assertEquals("2 dl maito", row(list, 0).getText().toString());
        assertEquals("ruisleipä", row(list, 1).getText().toString());

        EditText field = (EditText) activity.findViewById(R.id.searchfield);
        field.setText("voita");
        // The done action adds the typed word as an item; the server stores it with an empty
        // amount and unit, so the row shows just "voita" at position 3.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        list = waitForItems(4);
        assertEquals("voita", row(list, 3).getText().toString());
        assertEquals("maito;ruisleipä;omenoita;voita;", serverItems());

        // A click marks the row checked (light grey); the mark survives leaving and reopening,
        // although the server's items hold no checked flag.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(Color.LTGRAY, row(list, 0).getCurrentTextColor());
        activity.changeViewToFragment(MeltetoFragment.FRAGMENT_HOME);
        fragment = open();
        list = waitForItems(4);
        assertEquals(Color.LTGRAY, row(list, 0).getCurrentTextColor());
        assertEquals(Color.BLACK, row(list, 1).getCurrentTextColor());

        // Deleting row 1 removes "ruisleipä" on the server by its item id.
        deleteRow(fragment, list, 1);
        list = waitForItems(3);
        assertEquals("maito;omenoita;voita;", serverItems());

        // Deleting the checked items rewrites the list on the server with each remaining row's
        // full text as its name, so "omenoita" comes back as "1 kg omenoita".
        confirm(fragment, R.id.action_delete_selected);
        AppRunner.waitUntil("only the unchecked kept", () -> serverItems().equals("1 kg omenoita;voita;"));
        list = waitForItems(2);
        assertEquals("1 kg omenoita", row(list, 0).getText().toString());

        confirm(fragment, R.id.action_delete_all);
        AppRunner.waitUntil("an empty list", () -> serverItems().isEmpty());
        waitForItems(0);
    }

    @Test
    public void loggedOutShowsTheNotLoggedLayoutAndServerErrorsThePopup() {
        // Logged out, the list shows notloggedlayout; once logged in with the server stopped, the
        // layout switches but loading fails into the connection error popup.
        open();
        assertTrue(activity.findViewById(R.id.notloggedlayout).isShown());
        activity.changeViewToFragment(MeltetoFragment.FRAGMENT_HOME);
        TestSupport.logIn("maija", "mansikka");
        server.stop();
        open();
        assertTrue(activity.findViewById(R.id.mainlayout).isShown());
        AppRunner.waitUntil("the error popup", () -> TestSupport.errorPopupTitle(activity) == R.string.connection_error_title);
    }

    @Test
    public void aDeleteSelectedWhoseReloadFailsDeletesNothingLater() throws Exception {
        TestSupport.logIn("maija", "mansikka");
        ShoppingListFragment fragment = open();
        ListView list = waitForItems(3);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Changing the list's id on the server makes requests for list 1 fail with 404, so the
        // delete-selected fails and shows the popup.
        JSONObject served = server.data().getJSONArray("shoppinglists").getJSONObject(0);
        served.put("id", 99);
        confirm(fragment, R.id.action_delete_selected);
        AppRunner.waitUntil("the error popup", () -> TestSupport.errorPopupTitle(activity) == R.string.connection_error_title);

        // With the id restored, a single delete leaves "maito;omenoita;", which shows that the
        // failed delete did not remove the checked "maito" later.
        served.put("id", 1);
        deleteRow(fragment, list, 1);
        waitForItems(2);
        assertEquals("maito;omenoita;", serverItems());
    }

    @Test
    public void aUserWithNoListsCanConfirmTheDeletes() {
        // The user "mylly" has no lists; both deletes must confirm without error and leave the
        // list empty.
        TestSupport.logIn("mylly", "kaurahiutale");
        ShoppingListFragment fragment = open();
        confirm(fragment, R.id.action_delete_all);
        confirm(fragment, R.id.action_delete_selected);
        assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getCount());
    }
}
