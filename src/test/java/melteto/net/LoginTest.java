/*
 * Drives logging in and out through the action bar's login item and its dialog, against the server
 * from TestSupport. A fresh MainActivity is launched before each test. loginThroughDialog fills
 * the dialog's fields and presses its positive button. Results are then checked on the DataEngine
 * singleton, the activity preferences, the login item's title and the analytics tracker values.
 * The failure cases wait for the error popup, because the login request finishes asynchronously.
 */
package melteto.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    private MainActivity activity;

    @Before
    public void launchApp() {
        activity = TestSupport.launch().get();
    }

    private void loginThroughDialog(String username, String password) {
        shadowOf(activity).clickMenuItem(R.id.action_login);
        // The login item opens a dialog, and the latest dialog shown is taken to be that dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logInAndOutFromTheActionBar() {
        // The shopping list section is used because it shows its not-logged-in layout before the
        // login and its main layout after it.
        activity.changeViewToFragment(MainActivity.MeltetoFragment.FRAGMENT_SHOPPINGLIST);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.notloggedlayout).isShown());

        loginThroughDialog("maija", "mansikka");
        DataEngine engine = DataEngine.getInstance();
        // Waiting for the default list id means the whole login, including fetching that list, has
        // finished before the other fields are checked.
        AppRunner.waitUntil("logged in with the default list", () -> engine.getDefaultShoppingListId() == 1);
        assertEquals("maija", engine.getUsername());
        assertEquals("1", engine.getUserId());
        assertEquals("maija", activity.getPreferences(Context.MODE_PRIVATE).getString("kokki-username", null));
        assertEquals("Kirjaudu ulos", TestSupport.loginItemTitle(activity));
        assertEquals("YES", KokkiUtils.getGATracker(activity).get("UserLoggedIn"));
        assertTrue(activity.findViewById(R.id.mainlayout).isShown());

        // The same item toggles the state: while logged in, it logs out at once, with no dialog.
        shadowOf(activity).clickMenuItem(R.id.action_login);
        assertFalse(engine.isLoggedIn());
        // -1 marks that there is no default shopping list.
        assertEquals(-1, engine.getDefaultShoppingListId());
        assertEquals("Kirjaudu", TestSupport.loginItemTitle(activity));
        assertEquals("NO", KokkiUtils.getGATracker(activity).get("UserLoggedIn"));
        assertTrue(activity.findViewById(R.id.notloggedlayout).isShown());
    }

    @Test
    public void wrongPasswordSaysSoAndStaysLoggedOut() {
        loginThroughDialog("maija", "väärä");
        // The popup title reads 0 until a popup exists, so polling for a nonzero value waits for
        // it.
        AppRunner.waitUntil("the error popup", () -> TestSupport.errorPopupTitle(activity) != 0);
        assertEquals(R.string.login_failed_title, TestSupport.errorPopupTitle(activity));
        assertFalse(DataEngine.getInstance().isLoggedIn());
    }

    @Test
    public void serverDownShowsTheConnectionError() {
        // With the server stopped the request fails at the connection, which gives a different
        // popup title than a rejected password.
        server.stop();
        loginThroughDialog("maija", "mansikka");
        AppRunner.waitUntil("the error popup", () -> TestSupport.errorPopupTitle(activity) != 0);
        assertEquals(R.string.connection_error_title, TestSupport.errorPopupTitle(activity));
        assertFalse(DataEngine.getInstance().isLoggedIn());
    }
}
