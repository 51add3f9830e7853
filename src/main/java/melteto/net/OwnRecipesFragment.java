/*
 * Reuses the SearchFragment screen to list the logged-in user's own recipes. It overrides the base
 * class's hooks to keep its own saved search text, hide the ordering button, and send the search
 * to the user's recipe path with extra filter parameters. It also skips searching when no one is
 * logged in. While the fragment is resumed it is registered as a DataEngine login callback, and
 * updateLoggedInStatus shows either the results layout or a not-logged-in layout, searching again
 * once logged in.
 */
package melteto.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;

public class OwnRecipesFragment extends SearchFragment implements DataEngine.DataEngineLoginCallback {

	/**
	 * Its own preference key, so this screen's last query is stored apart from the plain search
	 * screen's.
	 */
	private static final String PREFERENCES_LAST_SEARCH_KEY_OWN_RECIPES = "kokkihakusanapoytalaatikko";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		view.findViewById(R.id.orderByBtn).setVisibility(View.GONE);
		
		return view;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_OWNRECIPES);
    }

    @Override
    protected String loadSearchText() {
    	// The text is kept in the activity's private preferences, which are shared with
    	// MainActivity, so the value lasts across launches; it is empty when nothing was saved.
    	return getActivity().getPreferences(Context.MODE_PRIVATE).getString(PREFERENCES_LAST_SEARCH_KEY_OWN_RECIPES, "");
    }
    
    @Override
    protected void saveSearchText(String query) {
    	SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    	// A null query is stored as an empty string so that loadSearchText never returns null.
    	String text = query == null ? "" : query;
    	prefs.edit().putString(PREFERENCES_LAST_SEARCH_KEY_OWN_RECIPES, text).apply();
    }

    @Override
    protected RequestParams getAdditionalSearchParams(RequestParams params) {
    	// These values are added to the parameters the base search builds, and the same object is
    	// returned.
    	params.add("privacy", "all");
    	params.add("original", "1");
    	return params;
    }
    
    @Override
    protected void doAdditionalDataEngineSetup(DataEngine dataEngine) {
    	dataEngine.updateLoginHeaders();
    }

	@Override
	protected String getSearchUrl() {
		DataEngine dataEngine = DataEngine.getInstance();
		String userId = dataEngine.getUserId();
		// Builds the user's recipe path from the DataEngine user id; canDoSearch checking the
		// login comes before this path is useful.
		String searchUrl = "users/" + userId + "/recipes";
		
		return searchUrl;
	}
	
	@Override
	protected boolean canDoSearch() {
		DataEngine dataEngine = DataEngine.getInstance();
		return dataEngine.isLoggedIn();
	}
	
	@Override
	protected void updateLoggedInStatus(View v)
	{
	    DataEngine dataEngine = DataEngine.getInstance();
	    boolean reallyLogged = dataEngine.isLoggedIn();
	    
		final View mainView = v.findViewById(R.id.mainlayout);
		final View notloggedView = v.findViewById(R.id.notloggedlayout);
	    if (reallyLogged)
	    {
			mainView.setVisibility(View.VISIBLE);
			notloggedView.setVisibility(View.INVISIBLE);
			
			// Searches again each time the logged-in state is confirmed, which includes every
			// onResume.
			redoSearch();		    	
	    }
	    else
	    {
			mainView.setVisibility(View.INVISIBLE); 
			notloggedView.setVisibility(View.VISIBLE);		    	
	    }
	}
	
	@Override
	protected String getAnalyticsScreenName() {
		return "OwnRecipes";
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	DataEngine dataEngine = DataEngine.getInstance();
    	// The callback is added here and removed in onPause, so login changes reach this fragment
    	// only while it is on screen.
    	dataEngine.addLoginCallback(this);
    	
        View v = getView();
        if (v!= null)
        	updateLoggedInStatus(v);

    }

    @Override
    public void onPause() {
    	super.onPause();
    	
    	DataEngine dataEngine = DataEngine.getInstance();
    	dataEngine.removeLoginCallback(this);
    	
    }

}
