/*
 * Reuses the own-recipes screen for the user's clipboard by swapping its hooks. The last search
 * word goes under its own preference key, and each page request goes to the user's clipboard path.
 */
package melteto.net;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.RequestParams;

/**
 * The recipes the logged-in user has saved to the clipboard. Otherwise the same screen as
 * OwnRecipesFragment.
 */
public class ClipboardFragment extends OwnRecipesFragment {

	private static final String PREFERENCES_LAST_SEARCH_KEY_CLIPBOARD = "kokkihakusanaleikepoyta";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_CLIPBOARD);
	}

	@Override
	protected String loadSearchText() {
		return getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREFERENCES_LAST_SEARCH_KEY_CLIPBOARD, "");
	}

	@Override
	protected void saveSearchText(String query) {
		getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(PREFERENCES_LAST_SEARCH_KEY_CLIPBOARD, query).apply();
	}

	@Override
	protected RequestParams getAdditionalSearchParams(RequestParams params) {
		// Returns params as given, so these requests carry no order parameter like
		// SearchFragment's version adds.
		return params;
	}

	@Override
	protected String getSearchUrl() {
		// The id is read from the stored login on each page request, so the path follows whoever
		// is logged in at that moment.
		return "users/" + DataEngine.getInstance().getUserId() + "/clipboard";
	}

	@Override
	protected String getAnalyticsScreenName() {
		return "Clipboard";
	}
}
