/*
 * Shows the sections of ITEMS as drawer rows and turns row clicks into section changes. The
 * selected row index is its state. selectItem updates it, checks the row, closes the drawer and
 * tells the hosting activity, and onSaveInstanceState keeps the index across recreation. The
 * activity calls setUp once the drawer layout exists, to build the ActionBarDrawerToggle that ties
 * the drawer to the action bar's home button. Until then selectItem skips the drawer steps and
 * isDrawerOpen returns false.
 */
package melteto.net;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import melteto.net.MainActivity.MeltetoFragment;

/**
 * The left drawer listing every section, home first. Picking a row closes the drawer and hands the
 * section to the activity; the first screen is selected when the activity starts afresh.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the hosting activity; onAttach casts the activity to it, so any other host
	 * fails with a ClassCastException.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(MeltetoFragment fragmentId);
		void onNavigationDrawerOpened();
		void onNavigationDrawerClosed(View drawerView);
		void onNavigationDrawerSlided(View drawerView, float slideOffset);
	}

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * This order fixes the row positions that are saved in the state and looked up by
	 * getPositionForFragment; reordering changes both.
	 */
	private static final MeltetoFragment[] ITEMS = {
		MeltetoFragment.FRAGMENT_HOME, MeltetoFragment.FRAGMENT_SEARCH, MeltetoFragment.FRAGMENT_SHOPPINGLIST,
		MeltetoFragment.FRAGMENT_CLIPBOARD, MeltetoFragment.FRAGMENT_OWNRECIPES,
		MeltetoFragment.FRAGMENT_COPIEDRECIPES, MeltetoFragment.FRAGMENT_INFO
	};

	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	/**
	 * Index into ITEMS; 0 is the home row.
	 */
	private int mCurrentSelectedPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		} else {
			// On a fresh start the home row is selected. onAttach has already set mCallbacks, so
			// the activity is told, while the list and drawer are still null and are skipped.
			// After a restore only the index is read back and the activity is not told again.
			selectItem(mCurrentSelectedPosition);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		final MainActivity activity = (MainActivity) getActivity();
		// Each row shows MainActivity's symbol and title for the section at that position, reusing
		// convertView when the list offers one.
		mDrawerListView.setAdapter(new ArrayAdapter<MeltetoFragment>(activity, R.layout.navigation_drawer_row, ITEMS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = (convertView != null) ? convertView
					: LayoutInflater.from(activity).inflate(R.layout.navigation_drawer_row, parent, false);
				((TextView) row.findViewById(R.id.drawer_symbol)).setText(activity.getFragmentMenuSymbol(ITEMS[position]));
				((TextView) row.findViewById(R.id.drawer_title)).setText(activity.getFragmentMenuTitle(ITEMS[position]));
				return row;
			}
		});
		// Checks the restored or default row now that the list exists, since the selectItem call
		// in onCreate ran before there was a list.
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	public boolean isDrawerOpen() {
		// False before setUp, when there is no drawer layout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/** Returns the row of fragmentId, or -1 when the drawer has none. */
	public int getPositionForFragment(MeltetoFragment fragmentId) {
		for (int i = 0; i < ITEMS.length; ++i) {
			if (ITEMS[i] == fragmentId) {
				return i;
			}
		}
		return -1;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Only the drawer holding this fragment reports opened; close and slide events are
				// passed on for any drawer of the layout, together with its view.
				if (drawerView == mFragmentContainerView && mCallbacks != null) {
					mCallbacks.onNavigationDrawerOpened();
				}
				// Invalidating makes the activity prepare its menu again now that the drawer state
				// has changed.
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (mCallbacks != null) {
					mCallbacks.onNavigationDrawerClosed(drawerView);
				}
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (mCallbacks != null) {
					mCallbacks.onNavigationDrawerSlided(drawerView, slideOffset);
				}
			}
		};

		// Posted so syncState runs after the current pass, once the drawer's open or closed state
		// is settled, and the toggle icon then matches it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	public void selectItem(int position) {
		mCurrentSelectedPosition = position;
		// selectItem is also called from onCreate before the list and the drawer exist, so each
		// step checks for null.
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			// position indexes ITEMS directly; a position outside 0 to 6 throws.
			mCallbacks.onNavigationDrawerItemSelected(ITEMS[position]);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a detached fragment makes no calls into its old activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle refreshes its state after a configuration change such as a
		// rotation.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button press to open or close the drawer; other items fall
		// through to the default handling.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
