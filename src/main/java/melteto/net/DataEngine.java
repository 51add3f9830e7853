/*
 * Wraps one shared AsyncHttpClient and the login session for the whole app. Each relative path is
 * joined to a base URL read at request time, so a changed "apiurl" preference applies from the
 * next request on. Login stores the id, name and API key in the preferences. The key header lives
 * on the shared client, so callers add it with updateLoginHeaders or strip it with
 * clearLoginHeaders before their requests. Registered login callbacks are told after each
 * successful login and each logout. setupCookieStore must run before any request made without an
 * "apiurl" preference, and setPreferences before login or logout, since these read mContext and
 * mPreferences.
 */
package melteto.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one client of the Melteto REST API. Login state lives in the preferences handed in by
 * setPreferences, so it outlives the process; the API's base URL is the "apiurl" preference, by
 * default R.string.api_base_url.
 */
public class DataEngine {

	/**
	 * Told after login and logout; loggedIn is read from isLoggedIn at the time of notifying.
	 */
	public interface DataEngineLoginCallback {
		public void loginStatusChanged(boolean loggedIn);
	}

	/** Tells the login dialog how a login ended; statusCode 401 means a wrong name or password. */
	public interface LoginListener {
		public void loginFinished(boolean success, int statusCode);
	}

	private static final String TAG = "DataEngine";
	static final String PREFERENCES_API_URL = "apiurl";
	private static final String PREFERENCES_USER_ID = "kokki-userid";
	private static final String PREFERENCES_USERNAME = "kokki-username";
	private static final String PREFERENCES_API_KEY = "kokki-apikey";
	private static final String HEADER_API_KEY = "X-Api-Key";

	private static DataEngine instance;

	private final AsyncHttpClient client = new AsyncHttpClient();
	private final ArrayList<DataEngineLoginCallback> mLoginCallbacks = new ArrayList<DataEngineLoginCallback>();
	private SharedPreferences mPreferences;
	private Context mContext;
	/**
	 * -1 means no default list is known; it is reset on logout and at the start of each lookup.
	 */
	private int mDefaultShoppingListId = -1;

	private DataEngine() {
		// At most one retry, with a 1000 ms pause between attempts.
		client.setMaxRetriesAndTimeout(1, 1000);
	}

	/**
	 * Synchronized lazy creation, so every caller on any thread gets the same instance.
	 */
	public static synchronized DataEngine getInstance() {
		if (instance == null) {
			instance = new DataEngine();
		}
		return instance;
	}

	public void setPreferences(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public void setupCookieStore(Context context) {
		mContext = context.getApplicationContext();
		// The cookie store persists the server's cookies across restarts; the application context
		// keeps it from holding an activity.
		client.setCookieStore(new PersistentCookieStore(mContext));
	}

	private String getPreference(String key) {
		// Until setPreferences runs, every preference reads as null: the user counts as logged out
		// and the default base URL is used.
		return (mPreferences == null) ? null : mPreferences.getString(key, null);
	}

	private String getAbsoluteUrl(String relativeUrl) {
		String base = getPreference(PREFERENCES_API_URL);
		if (base == null) {
			base = mContext.getString(R.string.api_base_url);
		}
		// Plain concatenation, so the base must carry the separator; a path such as "login" is
		// appended exactly as given.
		return base + relativeUrl;
	}

	public boolean isLoggedIn() {
		// Only the key's presence is checked; the stored id and name play no part.
		return getPreference(PREFERENCES_API_KEY) != null;
	}

	public String getUsername() {
		return getPreference(PREFERENCES_USERNAME);
	}

	public String getUserId() {
		return getPreference(PREFERENCES_USER_ID);
	}

	public int getDefaultShoppingListId() {
		return mDefaultShoppingListId;
	}

	/** Puts the user's key on the requests that follow, while logged in. */
	public void updateLoginHeaders() {
		if (isLoggedIn()) {
			// The header sits on the shared client, so every later request from any screen carries
			// the key until it is cleared.
			client.addHeader(HEADER_API_KEY, getPreference(PREFERENCES_API_KEY));
		} else {
			clearLoginHeaders();
		}
	}

	public void clearLoginHeaders() {
		client.removeHeader(HEADER_API_KEY);
	}

	public RequestHandle get(String relativeUrl, RequestParams params, ResponseHandlerInterface handler) {
		return client.get(getAbsoluteUrl(relativeUrl), params, handler);
	}

	public RequestHandle post(String relativeUrl, RequestParams params, ResponseHandlerInterface handler) {
		return client.post(getAbsoluteUrl(relativeUrl), params, handler);
	}

	public RequestHandle put(String relativeUrl, RequestParams params, ResponseHandlerInterface handler) {
		return client.put(getAbsoluteUrl(relativeUrl), params, handler);
	}

	public RequestHandle delete(String relativeUrl, ResponseHandlerInterface handler) {
		return client.delete(getAbsoluteUrl(relativeUrl), handler);
	}

	public RequestHandle getExternal(String absoluteUrl, RequestParams params, ResponseHandlerInterface handler) {
		// The URL is used as given, not joined to the base, but the client's shared headers still
		// go with it.
		return client.get(absoluteUrl, params, handler);
	}

	public static void cancelRequestAsync(RequestHandle requestHandle) {
		if (requestHandle != null) {
			// cancel(true) may interrupt a running request; null handles are skipped, so callers
			// can pass slots that never started.
			requestHandle.cancel(true);
		}
	}

	public void addLoginCallback(DataEngineLoginCallback callback) {
		if (!mLoginCallbacks.contains(callback)) {
			mLoginCallbacks.add(callback);
		}
	}

	public void removeLoginCallback(DataEngineLoginCallback callback) {
		mLoginCallbacks.remove(callback);
	}

	private void notifyLoginCallbacks() {
		boolean loggedIn = isLoggedIn();
		// Iterates over a copy, so a callback may add or remove callbacks while being notified
		// without a ConcurrentModificationException.
		for (DataEngineLoginCallback callback : new ArrayList<DataEngineLoginCallback>(mLoginCallbacks)) {
			callback.loginStatusChanged(loggedIn);
		}
	}

	/**
	 * Checks the name and password with the server. A right pair stores the user's id, name and key,
	 * fetches the default shopping list and tells the login callbacks.
	 */
	public RequestHandle login(String username, String password, final LoginListener listener) {
		RequestParams params = new RequestParams();
		params.add("username", username);
		params.add("password", password);
		// Drops any earlier key so the login request carries no previous user's key.
		clearLoginHeaders();
		return post("login", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// All three fields are read before commit, and commit writes synchronously, so
					// isLoggedIn and getUserId already hold the new user for the steps after the
					// try.
					mPreferences.edit()
						.putString(PREFERENCES_USER_ID, Integer.toString(response.getInt("id")))
						.putString(PREFERENCES_USERNAME, response.getString("username"))
						.putString(PREFERENCES_API_KEY, response.getString("apiKey"))
						.commit();
				} catch (JSONException e) {
					// A reply missing id, username or apiKey throws before commit, so nothing is
					// stored and the listener gets failure with the reply's own status.
					listener.loginFinished(false, statusCode);
					return;
				}
				// Must follow the commit, since the lookup returns early unless logged in and
				// sends the new user's id.
				updateDefaultShoppingListForUser(mContext);
				notifyLoginCallbacks();
				listener.loginFinished(true, statusCode);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				listener.loginFinished(false, statusCode);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				listener.loginFinished(false, statusCode);
			}
		});
	}

	public void logout() {
		mPreferences.edit()
			.remove(PREFERENCES_USER_ID)
			.remove(PREFERENCES_USERNAME)
			.remove(PREFERENCES_API_KEY)
			.commit();
		clearLoginHeaders();
		mDefaultShoppingListId = -1;
		// Notified after the preferences are cleared, so every callback reads loggedIn as false.
		notifyLoginCallbacks();
	}

	/** Looks up the logged-in user's list marked as default; -1 while there is none. */
	public void updateDefaultShoppingListForUser(Context context) {
		// Reset first, so the previous user's list is not reported while the lookup runs or if it
		// gets no successful reply, in which case the id stays -1.
		mDefaultShoppingListId = -1;
		if (!isLoggedIn()) {
			return;
		}
		RequestParams params = new RequestParams();
		params.add("authorId", getUserId());
		// The shopping list request needs the user's key header.
		updateLoginHeaders();
		get("shoppinglists", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				for (int i = 0; i < response.length(); ++i) {
					JSONObject list = response.optJSONObject(i);
					if (list != null && list.optBoolean("isDefault")) {
						// Entries that are not objects or lack isDefault are skipped. If several
						// lists are default, the last one wins, and a default list without an id
						// gives -1.
						mDefaultShoppingListId = list.optInt("id", -1);
					}
				}
				Log.v(TAG, "Default shopping list: " + mDefaultShoppingListId);
			}
		});
	}
}
