/*
 * Shows the signed-in user's shopping lists: a spinner picks one list, a ListView shows its items,
 * and a text field adds new items, with every change sent as a REST call through the DataEngine
 * singleton. Each request's handle is kept in requestHandle, and the list-fetch and clear methods
 * cancel any pending request before starting their own. On resume or a login change,
 * updateLoggedInStatus fetches all lists; filling the spinner leads to onItemSelected, which loads
 * the chosen list's items into the adapter. Checked marks never go to the server; they are kept in
 * activity preferences keyed by list id.
 */
package melteto.net;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.droidparts.widget.ClearableEditText;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the spinner for list selection and to DataEngine for login changes, so both paths end
 * in reloading data.
 */
public class ShoppingListFragment extends Fragment implements AdapterView.OnItemSelectedListener, DataEngine.DataEngineLoginCallback {
    private final String TAG = "ShoppingListFragment";
	private ClearableEditText mAddTextfield;
	/**
	 * Shared by the fragment and its request handlers; its mData and mListId always describe the
	 * list currently shown, or null and -1 while loading.
	 */
	ShoppingListAdapter mListAdapter;
	/**
	 * When true, the next successful list load triggers a clear that keeps unchecked items. A
	 * failed load drops it.
	 */
	private boolean mDeleteSelectedAfterRefresh;
	
	protected ListView mListView;
	/**
	 * Index into mShoppingLists set by selectShoppingList; refreshCurrentList and clearCurrentList
	 * read it, so they need a non-empty mShoppingLists, which the delete dialogs check first.
	 */
	private int mSelectedShoppingListIndex;
	
	/**
	 * The id forms the request path "shoppinglists/<id>", and the name is both the spinner label
	 * and the title sent back when the list is cleared.
	 */
	private class ShoppingList {
		public int id;
		public String name;
	}
	
	/**
	 * The id comes from the server and is also the adapter's item id and the value saved for
	 * checked marks; checked is local only, false after parsing until loadCheckedItems restores
	 * it.
	 */
	private class ShoppingListItem {
		public int id;
		public String itemName;
		public boolean checked;
	}
	
	/**
	 * Rebuilt on each successful getShoppingLists in response order, which is also the spinner's
	 * order, so a spinner position indexes it directly.
	 */
	private ArrayList<ShoppingList> mShoppingLists;
	
	/**
	 * Only one request is tracked at a time; every handler sets it back to null when it completes,
	 * and starting a new request overwrites it.
	 */
	private RequestHandle requestHandle = null;
	private ProgressBar mProgressCircle = null;
	private Spinner mSpinner;
	public ShoppingListFragment() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_shopping_list, container, false);
        
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		
		mListView = (ListView)v.findViewById(R.id.listview);
        // Long-pressing a row opens the context menu handled in onContextItemSelected, whose menu
        // info carries the row's item id.
        registerForContextMenu(mListView);
		
		// Reset on every view creation, so a recreated view starts with no pending delete and no
		// lists until the next fetch.
		mDeleteSelectedAfterRefresh = false;
		mShoppingLists = new ArrayList<ShoppingList>();
		
		mProgressCircle = (ProgressBar)v.findViewById(R.id.progressCircle);
		mSpinner = (Spinner)v.findViewById(R.id.spinner);
		mSpinner.setOnItemSelectedListener(this);
		
		
		mAddTextfield = (ClearableEditText)v.findViewById(R.id.searchfield);
		// Both callbacks only log; clearing the field does not touch the list.
		mAddTextfield.setListener(new ClearableEditText.Listener() {
			@Override
			public void didClearText() {
			}
			
			public void didHideKeyboard() {
				Log.v(TAG, "HIDE KEYBOARD");
			}
		});
		
		mAddTextfield.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Only the Done action posts the field's text; the field is emptied first so the text is
        // not sent twice, and no check is made for empty text. Returning false leaves the default
        // Done handling to the text view.
        mAddTextfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
            KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                	String newItem = mAddTextfield.getText().toString();
                	mAddTextfield.setText("");
                	addNewItem(newItem);
                }
                return false;
            }
       });
        
        mListAdapter = new ShoppingListAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        
        // The adapter also handles row taps, which toggle an item's checked mark.
        mListView.setOnItemClickListener(mListAdapter);
        
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host activity to be MainActivity; any other host throws
		// ClassCastException here.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_SHOPPINGLIST);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.shoppinglist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Delete-all asks for confirmation, then logs an analytics event whose label is the item
		// count shown and calls clearCurrentList with no items to keep.
		if (id == R.id.action_delete_all) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setMessage(R.string.shoppinglist_delete_all_confirm_body)
			       .setTitle(R.string.shoppinglist_delete_all_confirm_title)
			       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mShoppingLists.isEmpty()) return; // No list to clear
						// The label is the number of items in the adapter, or 0 while a list is
						// still loading.
						Tracker t = KokkiUtils.getGATracker(getActivity());
						
						// Build and send an Event.
						t.send(new HitBuilders.EventBuilder()
						    .setCategory(getString(R.string.ga_category_shoppinglist))
						    .setAction(getString(R.string.ga_action_removeall))
						    .setLabel(Integer.toString(
								(mListAdapter.mData == null)? 0 : mListAdapter.mData.size()
						    ))
						    .build());
						// With null, only authorId and title go into the PUT body, so no item
						// names are kept.
						clearCurrentList(null);
					}
			       })
			       .setNegativeButton(android.R.string.no, null);
			
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		} else if (id == R.id.action_delete_selected) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
			   .setMessage(R.string.shoppinglist_delete_selected_confirm_body)
			   .setTitle(R.string.shoppinglist_delete_selected_confirm_title)
			   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mShoppingLists.isEmpty()) return; // No list to reload
						mDeleteSelectedAfterRefresh = true;
						// The reload is asynchronous, so the analytics label below still counts
						// the items that were shown when the user confirmed.
						refreshCurrentList();
						
						Tracker t = KokkiUtils.getGATracker(getActivity());
						
						// Build and send an Event.
						t.send(new HitBuilders.EventBuilder()
						    .setCategory(getString(R.string.ga_category_shoppinglist))
						    .setAction(getString(R.string.ga_action_removeselected))
						    .setLabel(Integer.toString(
								(mListAdapter.mData == null)? 0 : mListAdapter.mData.size()
						    ))
						    .build());
					}
			       })
			       .setNegativeButton(android.R.string.no, null)
			       .create();
			// Falls through to the return true below, as the delete-all branch returns true
			// itself.
			dialog.show();
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	public void loginStatusChanged(boolean loggedIn) {
		// DataEngine calls this only while registered, between onResume and onPause; the view can
		// still be null if it has not been created yet.
		View v = getView();
		if (v != null) {
			updateLoggedInStatus(v);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		Log.v(TAG, "ON RESUME ");
		// Listener for server login events
		DataEngine.getInstance().addLoginCallback(this);
		
		// Checking login on every resume means the lists are fetched again each time the fragment
		// comes back while logged in.
		View v = getView();
		if (v != null) {
			updateLoggedInStatus(v);
		}
		
		Tracker t = KokkiUtils.getGATracker(getActivity());
		t.setScreenName("ShoppingListView");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onPause() {
		Log.v(TAG, "ON PAUSE ");
		super.onPause();
		// Unregistering mirrors onResume, so no login callbacks reach a paused fragment.
		DataEngine.getInstance().removeLoginCallback(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels whatever request is still tracked so its handler is not left pending past the
		// fragment's life.
		if (requestHandle != null) {
			DataEngine.cancelRequestAsync(requestHandle);
			requestHandle = null;
		}
		super.onDestroy();
	}
	
	/** Updates login status UI of the view **/
	private void updateLoggedInStatus(View v) {
		// Reads login state from DataEngine rather than the callback's argument, so both callers
		// use the same source.
		boolean reallyLogged = DataEngine.getInstance().isLoggedIn();
		View mainView = v.findViewById(R.id.mainlayout);
		View notloggedView = v.findViewById(R.id.notloggedlayout);
		
		if (reallyLogged) {
			mainView.setVisibility(View.VISIBLE);
			notloggedView.setVisibility(View.INVISIBLE);
			// Each fetch rebuilds the spinner and selects position 0, so the first list is shown
			// again after every refresh.
			getShoppingLists();
		} else {
			// Clear the list and show loader spinner
			mListAdapter.setData(null, -1);
			mainView.setVisibility(View.INVISIBLE);
			notloggedView.setVisibility(View.VISIBLE);
		}
	}
	
	/** Locks or unlocks user controls for selecting list **/
	private void setListSelectionLocked(boolean locked) {
		// Both flags are switched so the spinner neither opens nor reacts to taps while an add,
		// clear or delete is running.
		mSpinner.setEnabled(!locked);
		mSpinner.setClickable(!locked);
	}
	
	/**
	 * Posts the new item to the list whose items are shown, taken from the adapter's mListId (-1
	 * if no list is loaded), and locks the spinner until the response so the target list can't
	 * change meanwhile.
	 */
	private void addNewItem(String item) {
		DataEngine engine = DataEngine.getInstance();
		RequestParams params = new RequestParams();
		setListSelectionLocked(true);
		engine.updateLoginHeaders();
		
		params.add("shoppingListId",
					Integer.toString(	mListAdapter.mListId ));
		params.add("name", item);
		
		// This request does not cancel a pending one; it just replaces requestHandle.
		requestHandle = engine.post("shoppinglistitems", params,
			new JsonHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	setListSelectionLocked(false);
			    	requestHandle = null;
			    	Log.v(TAG, "addNewItem onSuccess");
			    	// The reply may be null or lack an integer id, in which case nothing is added;
			    	// otherwise the item is appended locally instead of reloading the list, and
			    	// addItemToData marks it for the highlight animation.
			    	ShoppingListItem item = (response == null) ? null : jsonObjectToShoppingListItem(response);
			    	if ((item != null) && (mListAdapter != null)) {
			    		mListAdapter.addItemToData(item);
			    		scrollListViewToBottom();
			    	}
			    }
			    
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			    	setListSelectionLocked(false);
			    	requestHandle = null;
			        Log.v(TAG, "addNewItem GOT WRONG onSuccess RESPONSE (JSONArray)!");
			        KokkiUtils.showConnectionErrorPopup(getActivity());
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    	setListSelectionLocked(false);
			    	Log.v(TAG, "addNewItem FAILED STATUS CODE " + statusCode);
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	setListSelectionLocked(false);
			    	Log.v(TAG, "addNewItem FAILED STATUS CODE " + statusCode);
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    }
			});
	}
	
	private void scrollListViewToBottom() {
		// Posting defers the scroll until the ListView has processed the new count; with 5 rows,
		// setSelection(4) brings the last one into view.
		mListView.post(new Runnable() {
		@Override
		public void run() {
			// Select the last row so it will scroll into view...
			mListView.setSelection(mListView.getCount() - 1);
		}
		});
	}
	
	private void setLoadingCircleVisibility(boolean visible) {
		// INVISIBLE keeps the circle's layout space, so the list does not shift when loading
		// starts or ends.
		if (visible)
			mProgressCircle.setVisibility(View.VISIBLE);
		else
			mProgressCircle.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fetches all lists of the current user with GET shoppinglists?authorId=<user>, rebuilds
	 * mShoppingLists from the JSON array, and fills the spinner from it.
	 */
	private void getShoppingLists() {
		
		Log.v(TAG, "refreshShoppingList");
		
		if (requestHandle != null) {
			DataEngine.cancelRequestAsync(requestHandle);
			requestHandle = null;
		}
		
		DataEngine engine = DataEngine.getInstance();
		RequestParams params = new RequestParams();
		
		params.add("authorId", engine.getUserId());
		
		engine.updateLoginHeaders();
		
		requestHandle = engine.get("shoppinglists", params,
			new JsonHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	requestHandle = null;
			        Log.v(TAG, "refreshShoppingList GOT WRONG onSuccess RESPONSE (JSONObject)!");
			        KokkiUtils.showConnectionErrorPopup(getActivity());
			    }
			    
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			    	requestHandle = null;
			        Log.v(TAG, "refreshShoppingList onSuccess");
			    	
			        // Rebuild the lists from the response instead of appending duplicates
			        mShoppingLists.clear();
					for (int i = 0; i < response.length(); ++i) {
						// Convert data from JSON to arrays
						try {
							JSONObject jsonShoppingList = response.getJSONObject(i);
							
							// An entry missing an integer id or a title throws and is skipped, so
							// the spinner only shows lists that parsed fully.
							final int id = jsonShoppingList.getInt("id");
							final String name = jsonShoppingList.getString("title");
							
							ShoppingList list = new ShoppingList();
							list.name = name;
							list.id = id;
							
							mShoppingLists.add(list);
							
							Log.v(TAG, "Created shopping list :" + name + " with id : " + id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The spinner is rebuilt only when at least one list parsed.
					if (mShoppingLists.size() > 0) {
						// Set up the spinner with shopping lists
						ArrayList<CharSequence> spinnerContent = new ArrayList<CharSequence>();
						
						for (ShoppingList list : mShoppingLists) {
							spinnerContent.add(list.name);
						}
						
					    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					    	getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerContent);
				
						mSpinner.setAdapter(adapter);
						// The spinner reports this selection to onItemSelected, which loads that
						// list's items.
						mSpinner.setSelection(0);
					}
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    	Log.v(TAG, "refreshShoppingList doSearch FAILED STATUS CODE " + statusCode);
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    	// The error body, when present, is logged with three-space indentation.
			    	if (errorResponse != null) {
			    		try {
							Log.v(TAG, errorResponse.toString(3));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	Log.v(TAG, "refreshShoppingList doSearch FAILED STATUS CODE " + statusCode);
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    	requestHandle = null;
			    	if (responseString != null)
			    		Log.v(TAG, responseString);
			    }
			});
	}
	
	/**
	 * Reloads the list at mSelectedShoppingListIndex; mShoppingLists must not be empty here, or
	 * get throws IndexOutOfBoundsException.
	 */
	private void refreshCurrentList() {
		getShoppingList(mShoppingLists.get(mSelectedShoppingListIndex).id);
	}
	
	
	/**
	 * Rewrites the selected list with PUT shoppinglists/<id>, sending authorId, title and one
	 * items[c][name] per unchecked item to keep; c counts only kept items, so [milk unchecked,
	 * eggs checked, bread unchecked] gives items[0][name]=milk and items[1][name]=bread.
	 */
	public void clearCurrentList(final ArrayList<ShoppingListItem> keepItems) {
		if (requestHandle != null) {
			DataEngine.cancelRequestAsync(requestHandle);
			requestHandle = null;
		}
		
		Log.v(TAG, "clearCurrentList");
		// setData only drops the adapter's reference, so keepItems passed in from mData still
		// holds the items for the loop below; the null data also shows the progress circle.
		mListAdapter.setData(null, -1);
		
		DataEngine engine = DataEngine.getInstance();
		engine.updateLoginHeaders();
		setListSelectionLocked(true);
		
		ShoppingList currentList = mShoppingLists.get(mSelectedShoppingListIndex);
		RequestParams params = new RequestParams();
		
		params.add("authorId", engine.getUserId());
		// The existing title is sent back so the PUT does not rename the list.
		params.add("title", currentList.name);
		if (keepItems != null && keepItems.size() > 0) {
			int c = 0;
			
			for (ShoppingListItem item : keepItems) {
				if (!item.checked) {
					String basekey = "items[" + c + "]";
					params.add(basekey + "[name]", item.itemName);
					++c;
				}
			}
		}
		
		// Every outcome, failures included, ends in refreshCurrentList, so the shown items always
		// come from a new fetch after a clear.
		requestHandle = engine.put("shoppinglists/" + currentList.id, params,
				new JsonHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				    	setListSelectionLocked(false);
				    	requestHandle = null;
				        Log.v(TAG, "clearCurrentList onSuccess (JSONObject response)");
				        refreshCurrentList();
				        setListSelectionLocked(false);
				    }
				    
				    @Override
	                public void onSuccess(int statusCode, Header[] headers, String responseString) {
						setListSelectionLocked(false);
	                    super.onSuccess(statusCode, headers, responseString);
	                    requestHandle = null;
				        Log.v(TAG, "clearCurrentList onSuccess (String responseString)!");
	                    refreshCurrentList();
	                    setListSelectionLocked(false);
	                }
				    
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				    	setListSelectionLocked(false);
				    	requestHandle = null;
				        Log.v(TAG, "clearCurrentList onSuccess (JSONArray response)!");
				        refreshCurrentList();
				        setListSelectionLocked(false);
				    }
				    
				    @Override
				    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    		setListSelectionLocked(false);
						Log.v(TAG, "clearCurrentList FAILED STATUS CODE " + statusCode);
						requestHandle = null;
						KokkiUtils.showConnectionErrorPopup(getActivity());
				    	setListSelectionLocked(false);
						refreshCurrentList();
						if (errorResponse != null) {
				    		try {
								Log.v(TAG, errorResponse.toString(3));
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    	}
				    }
				    
				    @Override
				    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    		setListSelectionLocked(false);
						Log.v(TAG, "clearCurrentList FAILED STATUS CODE " + statusCode + " message: " + responseString);
						requestHandle = null;
						KokkiUtils.showConnectionErrorPopup(getActivity());
				    	setListSelectionLocked(false);
						refreshCurrentList();
				    }
				});
	}
	
	/**
	 * Loads one list with GET shoppinglists/<id>, turns its "items" array into ShoppingListItem
	 * objects, hands them to the adapter, and then runs a pending delete-selected if one was
	 * requested.
	 */
	public void getShoppingList(int id) {
		
		if (requestHandle != null) {
			DataEngine.cancelRequestAsync(requestHandle);
			requestHandle = null;
		}
		
		DataEngine engine = DataEngine.getInstance();
		RequestParams params = new RequestParams();
		params.add("authorId", engine.getUserId());
		
		engine.updateLoginHeaders();
		
		requestHandle = engine.get("shoppinglists/" + id, params,
			new JsonHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	requestHandle = null;
			        Log.v(TAG, "getShoppingList onSuccess");
			        try {
						// Logs the whole reply indented by three spaces.
						Log.v(TAG, response.toString(3));
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        ArrayList<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
			        // Stays -1 if the reply has no integer "id"; items parsed before a
			        // JSONException are kept, so a reply without "items" gives an empty list with
			        // its id set.
			        int listid = -1;
			        try {
						listid = response.getInt("id");
				        JSONArray itemArray = response.getJSONArray("items");
						for (int i = 0; i < itemArray.length(); ++i) {
							JSONObject itemData = itemArray.getJSONObject(i);
							ShoppingListItem item = jsonObjectToShoppingListItem(itemData);
							items.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        
		        	// setData also restores the saved checked marks for this list id, which the
		        	// delete-selected step below depends on.
		        	mListAdapter.setData(items, listid);
		        	if (mDeleteSelectedAfterRefresh) {
		        		// The flag is cleared before clearCurrentList, so the reload that follows
		        		// the PUT does not trigger a second clear.
		        		mDeleteSelectedAfterRefresh = false;
		        		clearCurrentList(mListAdapter.mData);
		        	}
			    }
			    
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			    	requestHandle = null;
			        Log.v(TAG, "getShoppingList onSuccess GOT WRONG onSuccess RESPONSE (JSONArray)!");
			        mDeleteSelectedAfterRefresh = false;
			        KokkiUtils.showConnectionErrorPopup(getActivity());
			        try {
						Log.v(TAG, response.toString(3));
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    	Log.v(TAG, "getShoppingList FAILED STATUS CODE " + statusCode);
			    	mDeleteSelectedAfterRefresh = false;
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    	if (errorResponse != null) {
			    		try {
							Log.v(TAG, errorResponse.toString(3));
						} catch (JSONException e) {
							e.printStackTrace();
						}
			    	}
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	Log.v(TAG, "getShoppingList FAILED STATUS CODE " + statusCode);
			    	mDeleteSelectedAfterRefresh = false;
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    	if (responseString != null) {
			    		Log.v(TAG, responseString);
			    	}
			    }
			});
	}
	
	/**
	 * Returns null when the object has no integer "id"; otherwise the name is prefixed with amount
	 * and unit when amount is non-empty, so name "flour", amount "2", unit "dl" gives "2 dl
	 * flour".
	 */
	private ShoppingListItem jsonObjectToShoppingListItem(JSONObject itemData) {
		ShoppingListItem item = null;
		
		int id;
		String name = "";
		try {
			id = itemData.getInt("id");
		} catch (JSONException e) {
			return item;
		}
		
		try {
			name = itemData.getString("name");
			
			// If amount or unit is missing the JSONException is only logged, and the name read
			// above is kept without prefix.
			final String amount = itemData.getString("amount");
			final String unit = itemData.getString("unit");
			if (amount.length() > 0) {
				name = amount + " " + unit + " " + name;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		item = new ShoppingListItem();
		item.itemName = name;
		item.id = id;
		// Every parsed item starts unchecked; loadCheckedItems sets saved marks afterwards.
		item.checked = false;
		
		Log.v(TAG, "Converted JSONObject to itemData: " + item.itemName);
		
		return item;
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The spinner position equals the index in mShoppingLists because the spinner entries were
		// built from it in the same order.
		selectShoppingList(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void selectShoppingList(int index) {
		Log.v(TAG, "Selected shopping list : " + index);
		// Out-of-range positions are ignored; a valid one clears the adapter to show the progress
		// circle before the list is fetched.
		if (index >= 0 && index < mShoppingLists.size()) {
			mListAdapter.setData(null, -1);
			mSelectedShoppingListIndex = index;
			getShoppingList(mShoppingLists.get(index).id);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Only the list view is registered, so only its rows get this menu.
		switch (v.getId()) {
			case R.id.listview : { 
		        MenuInflater inflater = getActivity().getMenuInflater();
		        inflater.inflate(R.menu.shoppinglist_context, menu);
		        	break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id comes from the adapter's getItemId, which is the server item id, narrowed to int
		// for the request path.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
	    switch (item.getItemId()) {
	        case R.id.action_delete:
	            // delete the selected item
	            int itemId = (int)info.id;
	            deleteItem(itemId);
	            
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}

	/**
	 * Logs an analytics event with the item count before deleting, sends DELETE
	 * shoppinglistitems/<id>, and reloads the list on any success; failures leave the shown items
	 * as they were and show the error popup.
	 */
	private void deleteItem(int itemId) {
		
		Tracker t = KokkiUtils.getGATracker(getActivity());
		
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder()
		    .setCategory(getString(R.string.ga_category_shoppinglist))
		    .setAction(getString(R.string.ga_action_removeone))
		    .setLabel(Integer.toString(
				(mListAdapter.mData == null)? 0 : mListAdapter.mData.size()
		    ))
		    .build());
		
		DataEngine engine = DataEngine.getInstance();
		setListSelectionLocked(true);
		engine.updateLoginHeaders();
		
		requestHandle = engine.delete("shoppinglistitems/" + Integer.toString(itemId),
			new JsonHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	setListSelectionLocked(false);
			    	requestHandle = null;
			        Log.v(TAG, "deleteItem onSuccess (JSONObject response)");
			        refreshCurrentList();
			    }
			    
			    @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
					setListSelectionLocked(false);
                    super.onSuccess(statusCode, headers, responseString);
                    requestHandle = null;
			        Log.v(TAG, "deleteItem onSuccess (String responseString)!");
                    refreshCurrentList();
                }
			    
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			    	setListSelectionLocked(false);
			    	requestHandle = null;
			        Log.v(TAG, "deleteItem onSuccess (JSONArray response)!");
			        refreshCurrentList();
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    	setListSelectionLocked(false);
			    	Log.v(TAG, "deleteItem FAILED STATUS CODE " + statusCode);
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	setListSelectionLocked(false);
			    	Log.v(TAG, "deleteItem FAILED STATUS CODE " + statusCode);
			    	requestHandle = null;
			    	KokkiUtils.showConnectionErrorPopup(getActivity());
			    }
			});
	}
	
	/**
	 * Backs the ListView; null mData means a list is loading, which reports zero rows and keeps
	 * the progress circle visible.
	 */
	public class ShoppingListAdapter extends BaseAdapter
								implements AdapterView.OnItemClickListener {
		Context mContext;
		LayoutInflater mInflater;
		ArrayList<ShoppingListItem> mData;
		public int mListId;
	    /**
	     * Checked ids are stored per list under this prefix plus the list id, e.g. list 12 uses
	     * "ShoppingListChecked_12".
	     */
	    private final String PREFERENCES_PREFIX = "ShoppingListChecked_";
	    /**
	     * -1 means no row to highlight; addItemToData sets it and the first getView for that
	     * position resets it.
	     */
	    int mRecentlyAddedIndex = -1;
		
		public ShoppingListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mData = null; // Adapter should always use SetData to initialize
		}
		
		@Override
		public int getCount() {
			return (mData==null)? 0 : mData.size();
		}
		
		@Override
		public Object getItem(int position) {
			return (mData==null)? null : mData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Returns the server item id, which is what the context menu passes to deleteItem.
			return mData.get(position).id;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			if (mData == null) {
				view = null;
			} else {
				if (convertView == null)
					view = mInflater.inflate(R.layout.shopping_list_row, parent, false);
				else
					view = convertView;
				
				TextView text = (TextView)view.findViewById(R.id.label);
				
				text.setText(mData.get(position).itemName);
				
				updateCheckedView(view, position);
				
				// The highlight fades the new row's background from colorFrom to white over 900
				// ms.
				if (mRecentlyAddedIndex == position) {
					final int animateIndex = mRecentlyAddedIndex; 
					mRecentlyAddedIndex = -1;
					Integer colorFrom = 0xFF8BB610;
					Integer colorTo = Color.WHITE;
					ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
					colorAnimation.setDuration(900);
					colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					    @Override
					    public void onAnimationUpdate(ValueAnimator animator) {
					    	// The row is looked up on each frame because rows are recycled; the
					    	// child index is relative to the first visible row, so position 10
					    	// with row 6 first visible is child 4, and off-screen rows are
					    	// skipped.
					    	View v = mListView.getChildAt(animateIndex - mListView.getFirstVisiblePosition());
							if(v != null)
								v.setBackgroundColor((Integer)animator.getAnimatedValue());
					    }

					});
					colorAnimation.start();
				}
			}
			
			return view;
		}
		
		/**
		 * Replacing the data with null shows the progress circle; non-null data first gets its
		 * saved checked marks, then the list redraws.
		 */
		public void setData(ArrayList<ShoppingListItem> items, int shoppingListId) {
			mData = items;
			mListId = shoppingListId;
			if (mData != null)
				loadCheckedItems();
			notifyDataSetChanged();
			
			setLoadingCircleVisibility(mData == null);
		}
		
		public void addItemToData(ShoppingListItem item) {
			// Ignored while a list is loading, so an item can't be added to a null list.
			if (mData != null) {
				mData.add(item);
				// The new item is last, so its index is size minus one, which getView highlights.
				mRecentlyAddedIndex = mData.size() - 1;
				notifyDataSetChanged();
			}
		}
	    
	    /**
	     * Reads the saved ids joined by "#", e.g. "3#17#42", and marks each matching item checked;
	     * ids no longer in the list and non-numeric parts are skipped.
	     */
	    private void loadCheckedItems() {
	    	Log.v(TAG, "loadCheckedItems()");
	    	SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
	    	String selected = prefs.getString(PREFERENCES_PREFIX + mListId, "");
	    	
	    	Log.v(TAG, "Loaded string : " + selected);
	    	// An empty string means nothing was saved or no item was checked, so every item stays
	    	// unchecked.
	    	if (selected.length() > 0) {
		    	String[] parts = selected.split("#");
		    	
		    	for (int i = 0; i < parts.length; ++i) {
		    		try {
		    			Log.v(TAG, "Part : " + parts[i]);
						int checkedid = Integer.parseInt(parts[i]);
		                for(int b = 0; b < mData.size(); b++){
		                    if (mData.get(b).id == checkedid){
		                		Log.v(TAG, "Found selected id: " + checkedid);
		                    	mData.get(b).checked = true;
		                    	break;
		                    }
		                }
		    		} catch (NumberFormatException e) {
		    		
		    		}
		    	}
	    	}
	    }
	    
	    /**
	     * Writes the ids of all checked items of the current list joined by "#": items 3 and 17
	     * checked with 5 unchecked gives "3#17", and none checked gives an empty string.
	     */
	    private void saveCheckedItems() {
	    	Log.v(TAG, "saveCheckedItems()");
	    	StringBuilder sb = new StringBuilder();
	    	boolean first = true;
	    	for (int i = 0; i < mData.size(); ++i) {
	    		ShoppingListItem item = mData.get(i);
	    		if (item.checked) {
	    			if (!first) {
	    				sb.append("#");
	    			} else {
	    				first = false;
	    			}
	    			
	    			Log.v(TAG, "Saving checked status for " + item.id);
	    			sb.append(Integer.toString(item.id));
	    		}
	    	}
	    	
	    	String joined = sb.toString();
	    	
	    	Log.v(TAG, "Saving string : " + joined);
	    	
			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			// apply writes the preferences asynchronously, so the tap handler is not blocked.
			prefs.edit().putString(PREFERENCES_PREFIX + mListId, joined).apply();
	    }
	    
	    public class ShoppingListItemChecked {
	    	public int id;
	    	public boolean checked;
	    }
	    
	    /**
	     * Checked items get the checked icon and light gray text, unchecked ones the empty icon
	     * and black text; nothing changes if the row has no icon or label view.
	     */
	    private void updateCheckedView(View view, final int index) {
	    	ImageView imageView = (ImageView)view.findViewById(R.id.icon);
	    	TextView textView = (TextView)view.findViewById(R.id.label);
	    	ShoppingListItem item = mData.get(index);
	    	
	    	if (imageView != null && textView != null && item != null) {
		    	
		    	int imageResource = (item.checked)? R.drawable.apptheme_btn_check_on_holo_light : R.drawable.apptheme_btn_check_off_holo_light;
		    	int color = (item.checked)? Color.LTGRAY : Color.BLACK;
		    	
		    	imageView.setImageDrawable(getResources().getDrawable(imageResource));
		    	textView.setTextColor(color);
		    	
		    	Log.v(TAG, "Setting image of positon " + index + " to " + (item.checked ? "CHECKED" : "UN-CHECKED"));
	    	}
	    }
	    
		@Override
		public void onItemClick(final AdapterView<?> parent, View view,
				final int position, long id) {
	    	// Tapping toggles the item's mark in mData, which is what the next save stores.
	    	ShoppingListItem item = mData.get(position);
	    	item.checked = !item.checked;
	    	
	    	// Only the tapped row is redrawn instead of the whole list; the child index is
	    	// relative to the first visible row, and the save happens only when that row's view is
	    	// found.
	    	View v = mListView.getChildAt(
	                position - mListView.getFirstVisiblePosition());
	    	
	    	if (v != null) {
	    		Log.v(TAG, "Updating single image at position " + position);
	    		updateCheckedView(v, position);
		    	saveCheckedItems();
	    	}
		}
	}
}
