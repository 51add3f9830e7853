/*
 * Keeps the login or logout menu item in step with the shared DataEngine session, and drives login
 * through a dialog. While resumed, the activity is a registered login callback, so each login or
 * logout rebuilds the menu, and onPrepareOptionsMenu picks the item's title from isLoggedIn. When
 * logged in, choosing the item logs out at once. Otherwise it opens a dialog whose positive button
 * sends the typed name and password to DataEngine.login and shows the outcome.
 */
package melteto.net;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Base of the app's activities: the login / logout item of R.menu.main and its dialog. The item
 * follows DataEngine's login state while the activity is resumed.
 */
@SuppressWarnings("deprecation")
public class ActionBarWithLoginActivity extends ActionBarActivity implements DataEngine.DataEngineLoginCallback {

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and removing in onPause keeps DataEngine from calling into a paused
		// activity; addLoginCallback ignores duplicates, so repeated resumes register it once.
		DataEngine.getInstance().addLoginCallback(this);
		// The login state may have changed while paused, when no callback reached this activity,
		// so the menu is rebuilt on every resume.
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		DataEngine.getInstance().removeLoginCallback(this);
	}

	@Override
	public void loginStatusChanged(boolean loggedIn) {
		supportInvalidateOptionsMenu();
		KokkiUtils.updateAnalyticsUserLoggedIn(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menus without the login item are left alone.
		MenuItem loginItem = menu.findItem(R.id.action_login);
		if (loginItem != null) {
			loginItem.setTitle(DataEngine.getInstance().isLoggedIn() ? R.string.action_logout : R.string.action_login);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_login) {
			if (DataEngine.getInstance().isLoggedIn()) {
				DataEngine.getInstance().logout();
				Toast.makeText(this, R.string.toast_logged_out, Toast.LENGTH_SHORT).show();
			} else {
				showLoginDialog();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showLoginDialog() {
		final View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
		new AlertDialog.Builder(this)
			.setTitle(R.string.login_title)
			.setView(view)
			.setPositiveButton(R.string.action_login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String username = ((EditText) view.findViewById(R.id.login_username)).getText().toString();
					String password = ((EditText) view.findViewById(R.id.login_password)).getText().toString();
					DataEngine.getInstance().login(username, password, new DataEngine.LoginListener() {
						@Override
						public void loginFinished(boolean success, int statusCode) {
							if (success) {
								Toast.makeText(ActionBarWithLoginActivity.this, R.string.toast_logged_in, Toast.LENGTH_SHORT).show();
							} else if (statusCode == 401) {
								// Only a 401 counts as a wrong name or password. Any other failure
								// shows the connection error popup, including a successful reply
								// whose fields can't be read, which arrives with success false and
								// a 2xx status.
								KokkiUtils.showErrorPopUp(ActionBarWithLoginActivity.this, R.string.login_failed_title, R.string.login_failed_body);
							} else {
								KokkiUtils.showConnectionErrorPopup(ActionBarWithLoginActivity.this);
							}
						}
					});
				}
			})
			.setNegativeButton(R.string.login_cancel, null)
			.show();
	}
}
