package melteto.net;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.RequestParams;

/**
 * The logged-in user's recipes that are copies (not original), such as those the recipe view's copy
 * action makes. Otherwise the same screen as OwnRecipesFragment.
 */
public class CopiedRecipesFragment extends OwnRecipesFragment {

	private static final String PREFERENCES_LAST_SEARCH_KEY_COPIED_RECIPES = "kokkihakusanakopioidut";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_COPIEDRECIPES);
	}

	@Override
	protected String loadSearchText() {
		return getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREFERENCES_LAST_SEARCH_KEY_COPIED_RECIPES, "");
	}

	@Override
	protected void saveSearchText(String query) {
		getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(PREFERENCES_LAST_SEARCH_KEY_COPIED_RECIPES, query).apply();
	}

	@Override
	protected RequestParams getAdditionalSearchParams(RequestParams params) {
		params.add("privacy", "all");
		params.add("original", "0");
		return params;
	}

	@Override
	protected String getAnalyticsScreenName() {
		return "CopiedRecipes";
	}
}
