/*
 * Hosts the app's single content area and swaps one screen fragment into it as the user picks
 * entries in the left navigation drawer. A right drawer holds search settings. Each screen
 * fragment reports itself through onSectionAttached when it attaches, and that sets the current
 * screen and the action bar title. Back presses close the right drawer first, then return to the
 * first drawer entry, and only leave the activity from the home screen. A Handler bound to the
 * activity through a weak reference checks whether the Facebook share dialog is available, and
 * analytics events are posted on each start.
 */
package melteto.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;

import de.spring.mobile.SpringMobile;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.droidparts.net.image.ImageFetcher;

public class MainActivity extends ActionBarWithLoginActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Owns the left drawer; selectFragment and changeViewToFragment both depend on it being found
	 * in onCreate.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout mLayout;
    private View mNavigationDrawerView;
    private View mRightDrawer;
    /**
     * Written only by onSectionAttached, so it names the screen whose fragment attached last;
     * onBackPressed compares it with FRAGMENT_HOME.
     */
    private MeltetoFragment mCurrentFragment;

    /**
     * Created in onCreate on the UI thread, so its messages are handled on that thread's looper
     * after the current work finishes.
     */
    Handler resultHandler;
    
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    private static final String TAG = "MainActivity";
    
    // Spring Mobile analytics
	SpringMobile springMobile;

	/**
	 * Screens the drawer can show; FRAGMENT_PLACEHOLDER has no case of its own in selectFragment
	 * and falls to the placeholder fragment there.
	 */
	public enum MeltetoFragment {
		FRAGMENT_HOME, FRAGMENT_SEARCH, FRAGMENT_SHOPPINGLIST, FRAGMENT_CLIPBOARD, 
		FRAGMENT_OWNRECIPES, FRAGMENT_COPIEDRECIPES,
		FRAGMENT_INFO, FRAGMENT_PLACEHOLDER
	}
    
    @Override
    protected void onStart() {
    	super.onStart();    	
    	
    	// A new SpringMobile instance replaces the previous one on every onStart, so a STARTED
    	// event is committed each time the activity becomes visible, not only on first launch.
    	springMobile = new SpringMobile("melteto", "melteto_android", this.getApplicationContext());

			Map<String, Object> additionalProperties = new HashMap<String, Object>();
			additionalProperties.put("ac", "spring.STARTED");     // add a spring event
			springMobile.commit(additionalProperties);     // Post data 
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        mNavigationDrawerView = findViewById(R.id.navigation_drawer);
        mRightDrawer = findViewById(R.id.right_drawer);
        
        if (mTitle == null) mTitle = getTitle(); // A restored screen has already set its title
      
        // Must exist before updateFacebookStatus runs further down, which posts a message to it.
        resultHandler = new ResultHandler(this); 
 
     // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer, mLayout);
               
        
        // The shared DataEngine gets this activity's private preferences and a cookie store on
        // every create, including recreation.
        DataEngine dataEngine = DataEngine.getInstance();
        dataEngine.setPreferences(getPreferences(MODE_PRIVATE));
        dataEngine.setupCookieStore(this);
             
        // Everything in this block runs only on a fresh launch; after recreation the fragments and
        // drawer state come back from the saved state instead.
        if (savedInstanceState == null)
        {
        	// Prunes the image cache by age.
        	new ImageFetcher(this).clearCacheOlderThan(3);

            KokkiUtils.initKokkiUtils(this);
            dataEngine.updateDefaultShoppingListForUser(this);

        	KokkiUtils.updateAnalyticsUserLoggedIn(this);
        	
            // Stops the right drawer from being opened by swiping; openRightDrawer is the route
            // the code provides for showing it.
            mLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mRightDrawer);
            
            mLayout.setFocusableInTouchMode(false);

            // Listen for changes in the back stack
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        ActionBar supportActionBar = getSupportActionBar();
						supportActionBar.setTitle(mTitle);
                    }
                });

        	KokkiUtils.showIntroIfNecessaryAndIncerementLaunches(this);
        	
            // check facebook app availability
        	updateFacebookStatus();
        	
            // With false, values are written only if these defaults were never set before, so the
            // user's saved search settings are kept.
            PreferenceManager.setDefaultValues(this,R.xml.searchsettings, false);
        }
        
    }
    
    /**
     * Queues the Facebook check instead of running it directly, so it runs on the UI thread after
     * onCreate returns; ResultHandler matches it by the faboUpdate key.
     */
    private void updateFacebookStatus()
    {
        Bundle bundle = new Bundle();
        bundle.putString("faboUpdate", "doIt");
        Message msg = new Message();
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }


	@Override
	protected void onResume() {
		super.onResume();
		
		KokkiUtils.updateGooglePlayServicesStatus(this);
	}

    @Override
    public void onNavigationDrawerItemSelected(MeltetoFragment fragmentId) {
    	
    	selectFragment(fragmentId);
  
    }

	/**
	 * Routes a screen change through the drawer by its list position. A screen that has no drawer
	 * entry gives -1 and throws IllegalArgumentException.
	 */
	public void changeViewToFragment(MeltetoFragment fragmentId) {
		
		int position = mNavigationDrawerFragment.getPositionForFragment(fragmentId);
		if (position == -1) {
			throw new IllegalArgumentException("MeltetoFragment not found in NavigationDrawer!");
		}
		
		mNavigationDrawerFragment.selectItem(position);
	}
	
    /**
     * Always builds a new fragment instance, so a screen selected again starts from scratch.
     */
    public void selectFragment(MeltetoFragment fragmentId) {
		Fragment fragment = null;

        switch(fragmentId)
        {
		case FRAGMENT_HOME:
			fragment = new HomeFragment();        	
			break;        	
		case FRAGMENT_SEARCH:
			fragment = new SearchFragment();        	
			break;        	
		case FRAGMENT_SHOPPINGLIST:
			fragment = new ShoppingListFragment();        	
			break;        	
		case FRAGMENT_CLIPBOARD:
			fragment = new ClipboardFragment();        	
			break;        	
		case FRAGMENT_OWNRECIPES:
			fragment = new OwnRecipesFragment();        	
			break;        	
		case FRAGMENT_COPIEDRECIPES:
			fragment = new CopiedRecipesFragment();        	
			break;        	
		case FRAGMENT_INFO:
			fragment = new InfoFragment();        	
			break;        	
    	// Reached only for FRAGMENT_PLACEHOLDER.
    	default:
    		
    		// update the main content by replacing fragments
   		    fragment = 
    		                PlaceholderFragment.newInstance(1);
    		break;        	
    }
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Every screen is added under the same tag, so at most one screen fragment is found here.
		Fragment oldfragment = fragmentManager.findFragmentByTag("KOKKI_VIEW_FRAGMENT");
		
		FragmentTransaction trans = fragmentManager.beginTransaction();
		if (oldfragment != null)
		{
			Log.v(TAG, "Old fragment found, detaching..");
			trans.detach(oldfragment);
			trans.remove(oldfragment);
		}
		// The replace is not added to the back stack, so the back key cannot return to the earlier
		// screen; onBackPressed handles that instead.
		trans.replace(R.id.container, fragment, "KOKKI_VIEW_FRAGMENT")
		.commit();
		
	}
    

	/**
	 * The home screen shows the app name as its title, and every other screen reuses its menu
	 * label. For example, FRAGMENT_INFO gives title_info and FRAGMENT_PLACEHOLDER gives
	 * missing_value.
	 */
	public String getFragmentTitle(MeltetoFragment fragmentId)
	{
		String title = "";
	    switch(fragmentId)
	    {
			case FRAGMENT_HOME:
				title = getString(R.string.app_name);        	
				break;    		
			default:
				title = getFragmentMenuTitle(fragmentId);
				break;
	    }
	    
	    return title;
	}

	public String getFragmentMenuTitle(MeltetoFragment fragmentId)
	{
		String title = "";
	    switch(fragmentId)
	    {
			case FRAGMENT_HOME:
				title = getString(R.string.title_home);        	
				break;        	
			case FRAGMENT_SEARCH:
				title = getString(R.string.title_search);        	
				break;        	
			case FRAGMENT_SHOPPINGLIST:
				title = getString(R.string.title_shoppingcart);        	
				break;        	
			case FRAGMENT_CLIPBOARD:
				title = getString(R.string.title_clipboard);        	
				break;        	
			case FRAGMENT_OWNRECIPES:
				title = getString(R.string.title_ownrecipes);        	
				break;        	
			case FRAGMENT_COPIEDRECIPES:
				title = getString(R.string.title_copiedrecipes);        	
				break;        	
			case FRAGMENT_INFO:
				title = getString(R.string.title_info);        	
				break;        	
	    	default:
	    		title = getString(R.string.missing_value);
	    		break;        	
	    }

	    return title;
	}
	
	/**
	 * Same mapping as getFragmentMenuTitle but for the menu symbol; FRAGMENT_PLACEHOLDER gets an
	 * empty string.
	 */
	public String getFragmentMenuSymbol(MeltetoFragment fragmentId)
	{
		String symbol = "";
	    switch(fragmentId)
	    {
			case FRAGMENT_HOME:
				symbol = getString(R.string.symbol_home);        	
				break;        	
			case FRAGMENT_SEARCH:
				symbol = getString(R.string.symbol_search);        	
				break;        	
			case FRAGMENT_SHOPPINGLIST:
				symbol = getString(R.string.symbol_shoppingcart);        	
				break;        	
			case FRAGMENT_CLIPBOARD:
				symbol = getString(R.string.symbol_clipboard);        	
				break;        	
			case FRAGMENT_OWNRECIPES:
				symbol = getString(R.string.symbol_ownrecipes);        	
				break;        	
			case FRAGMENT_COPIEDRECIPES:
				symbol = getString(R.string.symbol_copiedrecipes);        	
				break;        	
			case FRAGMENT_INFO:
				symbol = getString(R.string.symbol_info);        	
				break;        	
	    	default:
	    		break;        	
	    }
	    
	    return symbol;
	}

	/**
	 * Back first closes an open right drawer. Otherwise it selects drawer position 0 from any
	 * screen but home, and it finishes the activity only from home.
	 */
	@Override
	public void onBackPressed() {
	    if (mLayout.isDrawerOpen(mRightDrawer)) 
	    {
	    	mLayout.closeDrawer(mRightDrawer);			
		}
	    else
	    {
	        if (mCurrentFragment != MeltetoFragment.FRAGMENT_HOME)
	        {
	        	mNavigationDrawerFragment.selectItem(0);
	        	return;
	        }
	    	super.onBackPressed();
	    }
	}

	/**
	 * Hides the soft keyboard by the decor view's window token; HIDE_NOT_ALWAYS leaves a keyboard
	 * that the user opened explicitly.
	 */
	public void onNavigationDrawerOpened()
	{
        Context appContext = getApplicationContext();
        if (appContext != null)
        {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	

    /**
     * Called from each screen fragment's onAttach. It records the screen and its title, and that
     * title is what restoreActionBar and the back stack listener show later.
     */
    public void onSectionAttached(MeltetoFragment fragmentId) {

    	mCurrentFragment = fragmentId;

    	mTitle = getFragmentTitle(fragmentId);
    	
    	ActionBar supportActionBar = getSupportActionBar();
        // The action bar can be null here when a fragment attaches before it is ready.
        if (supportActionBar != null)
        	supportActionBar.setTitle(mTitle);
        
    }

    public void openRightDrawer()
    {
        if (mRightDrawer != null)
        {
        	mLayout.openDrawer(mRightDrawer);
        }
    }
    
    public void closeRightDrawer()
    {
        if (mRightDrawer != null)
        {
        	mLayout.closeDrawer(mRightDrawer);
        }
    }
    
    /**
     * Closes the left drawer only if it is open, so a closed drawer is left untouched.
     */
    public void closeNavigationMenu()
    {
        if (mNavigationDrawerView != null && mNavigationDrawerFragment.isDrawerOpen()) 
        {
        	mLayout.closeDrawer(mNavigationDrawerView);
        }
		
    }
    
    @SuppressWarnings("deprecation")
	public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The standard navigation mode drops any list or tab navigation a screen may have set.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Shows only its section number as text, and on attach reports itself as FRAGMENT_HOME, so
	 * back presses treat it as the home screen.
	 */
	public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        	
        }
        
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The number travels in the argument bundle, which the system keeps when it recreates
            // the fragment; onCreateView reads it back from there.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((MainActivity) activity).onSectionAttached(MeltetoFragment.FRAGMENT_HOME);
        }
    }

    /**
     * The home button closes an open right drawer. If that drawer is closed, the case falls
     * through to the default, so the superclass handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	int id = item.getItemId();
    	
    	switch (id)
    	{
	    	case android.R.id.home:
	    	{
	            if (mLayout.isDrawerOpen(mRightDrawer)) 
	            {
		        	mLayout.closeDrawer(mRightDrawer);
		        	return true;
	            }
	    		
	    	} // home button
	    	default: return super.onOptionsItemSelected(item);
    	}
    }
    
	@Override
	public void onNavigationDrawerClosed(View drawerView) {
	    Log.v(TAG,"drawer closed");
		
		// Closing the right drawer tells every SearchFragment the settings bar closed, and
		// subclasses such as OwnRecipesFragment are included through instanceof.
		if (drawerView == mRightDrawer)
		{
        	FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            
            for (Fragment fragment : fragments)
            {
            	if (fragment instanceof SearchFragment)
            	{
            		((SearchFragment)fragment).searchSettingsBarClosed();
            	}
            }
            
		}
		
	}
	
	@Override public void onNavigationDrawerSlided(View drawerView, float slideOffset) {
		
		if (drawerView == mNavigationDrawerView)
		{
			if (slideOffset > 0)
			{
				mLayout.isDrawerOpen(mRightDrawer);
			}
		}    		
		
	}
	
    /**
     * Static and holding only a WeakReference, so a message still in the queue does not keep a
     * destroyed activity alive; a message handled after collection is skipped.
     */
    private static class ResultHandler extends Handler{
        private final WeakReference<MainActivity> currentActivity;
        public ResultHandler(MainActivity activity){
            currentActivity = new WeakReference<MainActivity>(activity);
        }      
        
        @Override
        public void handleMessage(Message msg)
        {

            Bundle bundle = msg.getData();
            String facebookUpdate =bundle.getString("faboUpdate");
            // Messages that lack the faboUpdate key are ignored.
            if (facebookUpdate != null)
            {
            	Log.v(TAG,"Updating Facebook App availability");
            	MainActivity activity = currentActivity.get();
            	if (activity != null)
            	{
            		boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(activity,
            				FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
   
            		// Stores the result in KokkiUtils, so other screens can read it without
            		// running the dialog check again.
            		KokkiUtils.setHasFaceBook(canPresentShareDialog);

            		Log.v(TAG,"Got facebook App availability: " + canPresentShareDialog);
            	}

            	
            }
        }
    }   	
	
    
}
