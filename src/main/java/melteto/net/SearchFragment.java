/*
 * Runs a paged recipe search and hands each result page to a SearchSlidePageFragment in a
 * ViewPager. redoSearch starts over: it cancels open requests, raises mGeneration, clears the
 * stored pages and offers one page. fetchPage asks the API for one page. On reply it stores the
 * recipes, sets the page count from the reply's total and gives the recipes to the page fragment
 * if the pager holds it. The adapter fetches missing pages as the pager creates them. Replies from
 * an older generation are dropped, so a slow answer can't overwrite a newer search.
 */
package melteto.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.droidparts.net.image.ImageFetcher;

/**
 * Searches recipes by a word and shows the results in pages of SearchSlidePageFragment cells. Each
 * page is fetched when the pager first needs it. Subclasses search other lists through the hooks
 * loadSearchText, saveSearchText, getAdditionalSearchParams, doAdditionalDataEngineSetup,
 * getSearchUrl, canDoSearch and updateLoggedInStatus.
 */
public class SearchFragment extends Fragment implements SearchSlidePageFragment.SearchSlidePageFragmentListener,
		DataEngine.DataEngineLoginCallback {

	private static final String PREFERENCES_LAST_SEARCH_KEY = "kokkihakusana";

	private EditText mSearchField;
	private Button mOrderByBtn;
	private ViewPager mPager;
	private SearchPagerAdapter mPagerAdapter;
	private ImageFetcher mImageFetcher;
	/**
	 * False orders by newest, true by popular; the order button flips it and searches again.
	 */
	private boolean mOrderPopular = false;

	/** Results of the current search by page; a new search starts a new generation. */
	private final SparseArray<ArrayList<Recipe>> mPageData = new SparseArray<ArrayList<Recipe>>();
	/**
	 * The open request of each page. An entry blocks a second fetch of that page and is removed
	 * when its reply is handled.
	 */
	private final SparseArray<RequestHandle> mRequests = new SparseArray<RequestHandle>();
	/**
	 * Pages the pager offers; 1 until a reply gives the total.
	 */
	private int mPageCount = 0;
	/**
	 * Raised by each redoSearch; each reply compares it with the value captured when its request
	 * was made.
	 */
	private int mGeneration = 0;
	private String mQuery = "";

	/** The search settings (R.xml.searchsettings) in MainActivity's right drawer. */
	public static class SearchSettingsFragment extends PreferenceFragment {
		// Declared in activity_main, so onCreate runs inside setContentView: the preferences are
		// loaded only after MainActivity.onCreate has written the first-launch defaults.
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			addPreferencesFromResource(R.xml.searchsettings);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);

		mImageFetcher = new ImageFetcher(getActivity());
		mSearchField = (EditText) view.findViewById(R.id.searchfield);
		// Restores the last word, which redoSearch saves.
		mSearchField.setText(loadSearchText());
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					redoSearch();
					return true;
				}
				return false;
			}
		});
		view.findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redoSearch();
			}
		});
		view.findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).openRightDrawer();
			}
		});
		mOrderByBtn = (Button) view.findViewById(R.id.orderByBtn);
		mOrderByBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOrderPopular = !mOrderPopular;
				mOrderByBtn.setText(mOrderPopular ? R.string.search_order_popular : R.string.search_order_newest);
				redoSearch();
			}
		});

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPagerAdapter = new SearchPagerAdapter();
		mPager.setAdapter(mPagerAdapter);

		// In this class updateLoggedInStatus runs redoSearch, so the first page is requested as
		// soon as the view is built.
		updateLoggedInStatus(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_SEARCH);
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker t = KokkiUtils.getGATracker(getActivity());
		t.setScreenName(getAnalyticsScreenName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onDestroy() {
		// Cancels open page requests so their replies don't arrive after the fragment is gone.
		cancelRequests();
		super.onDestroy();
	}

	@Override
	public void loginStatusChanged(boolean loggedIn) {
		// Before the view exists there is nothing to update; onCreateView runs the same update
		// when it builds the view.
		View v = getView();
		if (v != null) {
			updateLoggedInStatus(v);
		}
	}

	/** The search screen needs no login: it always shows its results. */
	protected void updateLoggedInStatus(View v) {
		// Shows the results and hides the not-logged-in layout; subclasses that need a login
		// override this.
		v.findViewById(R.id.mainlayout).setVisibility(View.VISIBLE);
		v.findViewById(R.id.notloggedlayout).setVisibility(View.INVISIBLE);
		redoSearch();
	}

	protected String loadSearchText() {
		return getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREFERENCES_LAST_SEARCH_KEY, "");
	}

	protected void saveSearchText(String query) {
		getActivity().getPreferences(Context.MODE_PRIVATE).edit().putString(PREFERENCES_LAST_SEARCH_KEY, query).apply();
	}

	protected RequestParams getAdditionalSearchParams(RequestParams params) {
		params.add("order", mOrderPopular ? "popular" : "newest");
		return params;
	}

	protected void doAdditionalDataEngineSetup(DataEngine dataEngine) {
		// The general search is sent without the user's key, so its results don't depend on who is
		// logged in; subclasses change this hook.
		dataEngine.clearLoginHeaders();
	}

	protected String getSearchUrl() {
		return "recipes";
	}

	protected boolean canDoSearch() {
		return true;
	}

	protected String getAnalyticsScreenName() {
		return "Search";
	}

	/** Called by MainActivity when the right drawer closes: searches again with the new settings. */
	public void searchSettingsBarClosed() {
		if (getView() != null) {
			redoSearch();
		}
	}

	/** Starts the search of the field's word from its first page. */
	protected void redoSearch() {
		// Before onCreateView the field is null and nothing happens; subclasses can refuse through
		// canDoSearch.
		if (mSearchField == null || !canDoSearch()) {
			return;
		}
		cancelRequests();
		mGeneration++;
		// The trimmed word is what gets saved, so the field shows it trimmed next time.
		mQuery = mSearchField.getText().toString().trim();
		saveSearchText(mQuery);
		mPageData.clear();
		// One page until the first reply's total is known, so the pager shows a single page
		// meanwhile.
		mPageCount = 1;
		// Because getItemPosition returns POSITION_NONE, this drops all existing page fragments,
		// so none keeps showing the old search.
		mPagerAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(0, false);
		// If the pager re-creates page 0 and calls fetchPage too, the mRequests check stops a
		// second request.
		fetchPage(0);
	}

	private void cancelRequests() {
		for (int i = 0; i < mRequests.size(); ++i) {
			// cancelRequestAsync skips null handles.
			DataEngine.cancelRequestAsync(mRequests.valueAt(i));
		}
		mRequests.clear();
	}

	private void fetchPage(final int page) {
		// One request per page at a time: a page already being fetched is not requested again.
		if (mRequests.get(page) != null) {
			return;
		}
		final int generation = mGeneration;
		// A page holds as many recipes as the page fragment has cells.
		final int perPage = SearchSlidePageFragment.getAmountOfCells();
		DataEngine dataEngine = DataEngine.getInstance();
		doAdditionalDataEngineSetup(dataEngine);

		RequestParams params = new RequestParams();
		params.add("freeText", mQuery);
		// The API counts pages from 1 while pager positions start at 0, so position 0 asks for
		// page 1.
		params.add("page", Integer.toString(page + 1));
		params.add("limit", Integer.toString(perPage));
		// Subclasses add their filters here or return params unchanged.
		params = getAdditionalSearchParams(params);

		mRequests.put(page, dataEngine.get(getSearchUrl(), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Stale replies are ignored: those of a replaced search, whose slot redoSearch has
				// already cleared, and those that arrive when the fragment has no activity.
				if (generation != mGeneration || getActivity() == null) {
					return;
				}
				mRequests.remove(page);
				ArrayList<Recipe> recipes = new ArrayList<Recipe>();
				JSONArray array = response.optJSONArray("recipes");
				// Entries that fail to parse are skipped, and the page keeps at most perPage
				// recipes.
				for (int i = 0; array != null && i < array.length() && recipes.size() < perPage; ++i) {
					Recipe recipe = Recipe.RecipeFromJSON(array.optJSONObject(i));
					if (recipe != null) {
						recipes.add(recipe);
					}
				}
				mPageData.put(page, recipes);
				// Ceiling division with a floor of one page. A total of 25 with 12 cells gives (25
				// + 11) / 12 = 3 pages, and a missing or zero total gives 1.
				int pages = Math.max(1, (response.optInt("total") + perPage - 1) / perPage);
				if (pages != mPageCount) {
					mPageCount = pages;
					// Notifies only when the count changes, because each notify rebuilds every
					// page.
					mPagerAdapter.notifyDataSetChanged();
				}
				// The page fragment exists only while the pager holds it; otherwise
				// instantiateItem hands over the stored data when the page is created.
				SearchSlidePageFragment pageFragment = mPagerAdapter.mPages.get(page);
				if (pageFragment != null) {
					pageFragment.setRecipesData(recipes, mImageFetcher);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				failed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				failed();
			}

			private void failed() {
				// Failures of an old search, or after the fragment loses its activity, show
				// nothing. Otherwise the slot is freed, so the page is fetched again when the
				// pager next creates it.
				if (generation == mGeneration && getActivity() != null) {
					mRequests.remove(page);
					KokkiUtils.showConnectionErrorPopup(getActivity());
				}
			}
		}));
	}

	@Override
	public void showRecipe(Recipe recipe) {
		Intent intent = new Intent(getActivity(), RecipeViewActivity.class);
		intent.putExtra("Recipe", recipe);
		startActivity(intent);
	}

	private class SearchPagerAdapter extends FragmentStatePagerAdapter {
		final SparseArray<SearchSlidePageFragment> mPages = new SparseArray<SearchSlidePageFragment>();

		SearchPagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Always a fresh fragment; its listener, position and data are set in instantiateItem,
			// which also runs for fragments the pager restores from saved state.
			return new SearchSlidePageFragment();
		}

		/** Also hands the pages that the pager restores after rotation their listener and data. */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			SearchSlidePageFragment page = (SearchSlidePageFragment) super.instantiateItem(container, position);
			page.setListener(SearchFragment.this);
			page.setPage(position);
			// Maps each position to its live fragment so fetchPage replies can reach it;
			// destroyItem removes the entry.
			mPages.put(position, page);
			ArrayList<Recipe> recipes = mPageData.get(position);
			if (recipes != null) {
				page.setRecipesData(recipes, mImageFetcher);
			} else {
				fetchPage(position);
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mPages.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged discard and re-create all pages, so a
			// new search or page count leaves no stale page.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			return mPageCount;
		}
	}
}
