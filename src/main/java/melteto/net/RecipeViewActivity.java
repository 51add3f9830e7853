/*
 * Shows one recipe, received as a parcelable intent extra, by fetching its full data from the
 * server and rendering it as an HTML page in a WebView inside a nested fragment. The fragment's
 * getRecipe builds the page from the string templates below and, in the same pass, a plain-text
 * version for email sharing. For original recipes with a partner it parks the page, fetches the
 * partner name, patches it in, and only then requests the Facebook share count. At most one
 * request is tracked through requestHandle: each fetch cancels the pending one, and the page's
 * add-to-list and copy links are ignored while it is set. The activity forwards lifecycle calls to
 * the Facebook helper, builds recipe URLs with tracking parameters and starts the share intents.
 */
package melteto.net;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Recipe view is the activity that displays an individual recipe to user and allows interaction with it.
 * A recipe is passed to this activity as a parcelled object via the Intent extra "Recipe".
 * 
 * The Recipe data itself is in {@link Recipe} class.
 */
public class RecipeViewActivity extends ActionBarWithLoginActivity  {
	private static final String TAG = "RecipeViewActivity"; // Logging tag
	/**
	 * Page prologue. The stylesheet and script paths are relative, so they resolve against the
	 * asset base URL that setWebDataToBrowser passes to the WebView. The two JavaScript functions
	 * write into the first element with class authorname or facebooklikes after a 2000 or 2500 ms
	 * timer. The fragment's setFacebookLiked calls the second one through a javascript: URL.
	 */
	private static final String HTML_HEADER = "<!DOCTYPE html><html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"recipe-style.css\"/><link rel='stylesheet' href='flexslider.css' type='text/css'><script type='text/javascript' src='jquery-1.11.2.min.js'></script><script type='text/javascript' src='slick/slick.js'></script><link rel='stylesheet' type='text/css' href='slick/slick.css'/><script type='text/javascript' charset='utf-8'>function setAuthorName(extraStr) {setTimeout(function() { document.getElementsByClassName('authorname')[0].innerHTML = extraStr; }, 2000);}function setFacebookLiked(extraStr) {setTimeout(function() { document.getElementsByClassName('facebooklikes')[0].innerHTML = extraStr; }, 2500);}</script></head><body>" +
			"<div class='recipe-container'>";
	/**
	 * Opened by getRecipe only after the image block parses without error, and closed by
	 * HTML_CONTENT_END.
	 */
	private static final String HTML_CONTENT_START = "<div class='content-pane'>"; // main content (instructions) optional image slicker
	private static final String HTML_IMAGES_START = "<div class='slickercontainer'><div class='slicker'>\n"; // image slicker html
	/**
	 * The %s receives the HTML-encoded "large" variant URL. This form is used only when the recipe
	 * has more than one image, so every slide sits inside the slider opened by HTML_IMAGES_START.
	 */
	private static final String HTML_IMAGE = "<div class='image-container' style='background-image: url(\"%s\")'></div>\n"; // one image in the slider, with image URL as a param
	/**
	 * Used when the images array holds exactly one entry, which is why no slider wrapper is
	 * emitted around it.
	 */
	private static final String HTML_IMAGE_ONLY_ONE = "<div class='image-container-single' style='background-image: url(\"%s\")'></div>\n"; // single image
	/**
	 * Closes the slider and starts slick on document ready, showing and scrolling one slide at a
	 * time. It needs the jQuery and slick scripts from HTML_HEADER and JavaScript enabled in
	 * onCreateView.
	 */
	private static final String HTML_IMAGES_END = "</div><div class='imageCount' id='imgcount'></div></div>\n<script type='text/javascript'>$(document).ready(function(){$('.slicker').slick({slidesToShow: 1,slidesToScroll: 1,arrows: false,dots: false});});</script>";

	
	private static final String HTML_TITLE = "<h1>%s</h1>\n"; // Title placeholder
	/**
	 * The href is not a real URL. The WebViewClient matches "add_to_cart" by substring and starts
	 * the shopping-list request instead of navigating.
	 */
	private static final String HTML_SUBHEADER_INGREDIENTS = "<div class='title title-block'><h2>Raaka-aineet</h2><a href='add_to_cart' class='shoppinglist pull-right'>Ostoslistalle<i class='icon-cart'></i></a></div>"; // subheader, include an add_to_cart link to add all ingredients to shopping list
	/**
	 * The %s is filled with the time label that the switch in getRecipe picks from the recipe's
	 * total-time bucket.
	 */
	private static final String HTML_SUBHEADER_INSTRUCTIONS = "<div class='title title-block'><h2>Ohjeet</h2><span class='duration pull-right'> <i class='icon-clock'></i> %s</span></a></div>"; // sub header / shows cooking time + html params
	private static final String HTML_INGREDIENTS_START = "<div class='ingredients-pane'>"; // ingredients pane
	private static final String HTML_INGREDIENTS_END = "</div>"; // ingredients pane close

	private static final String HTML_INGREDIENT_HEADER = "<br><b>%s</b>:<br>\n"; // ingredient head marking
	/**
	 * The three %s take amount, unit and name in that order. getRecipe HTML-encodes each one
	 * before formatting.
	 */
	private static final String HTML_INGREDIENT = "&nbsp;&nbsp;<b>%s %s</b> %s<br>"; // amount, unit, name of ingredient
	private static final String HTML_INSTRUCTIONS_START = "<div class='instructions-pane'>";
	private static final String HTML_INSTRUCTIONS_END = "</div>";
	/**
	 * Filled with contentHtml as received. The server already sends that field as HTML, so it is
	 * not encoded.
	 */
	private static final String HTML_INSTRUCTIONS = "<p>%s</p>"; // Instructions need paragraphs
	private static final String HTML_AUTHORCOMMENT = "<p><i>%s</i></p>\n"; // Author comment, shown in the instructions pane
	private static final String HTML_CONTENT_END = "</div>";
	/**
	 * The exact string acts as a marker: getRecipe swaps it for a filled authorname div, and
	 * gotPartnerName later finds that div with a regex.
	 */
	private static final String HTML_AUTHORFIELD = "<div class='authorname'></div>"; // Placeholder which is replaced with the author name
	private static final String HTML_OPEN_IN_BROWSER = "<div class='recipe-button'><a class='btn btn-block' href='%%browser%%'><i class='icon-melteto-mascot'></i> Avaa resepti selaimessa</b></a></div>"; // Open in browser, not in app 
	/**
	 * These templates go into the page through plain concatenation, not String.format, so the
	 * double percent signs reach the page literally. They become the tokens the WebViewClient
	 * looks for in clicked URLs.
	 */
	private static final String HTML_ADD_TO_DESKDRAWER = "<div class='recipe-button'><a class='btn btn-block' href='%%copytodesk%%'><i class='icon-download'></i> Kopioi omiin resepteihin</b></a></div>"; // copy to deskdrawer button
	private static final String HTML_FACEBOOK_SHARE = "<div class='recipe-button'><a class='btn btn-block' href='%%facebookshare%%'><i class='icon-facebook'></i> Jaa Facebookissa <b class='facebooklikes'></b></a></div>"; // share to facebook button
	/**
	 * Appended last by getRecipe. The %%webpage and %%feedback hrefs are tokens intercepted by the
	 * WebViewClient, which opens the recipe's web page or the feedback email.
	 */
	private static final String HTML_FOOTER = "<br><br></div> <div class='footer-bar'><img src='footer_logo.png' class='footer_logo'><br><a href='%%webpage'><img src='footer_web.png' class='footer_web'></a><a href='%%feedback'><img src='footer_feedback.png' class='footer_feedback'></a></div></body></html>";
	/**
	 * Has to receive every lifecycle call of this activity (create, resume, pause, save, destroy
	 * and activity results) so the native Facebook share dialog can report its result.
	 */
	private UiLifecycleHelper uiHelper; // Needed for facebook helper
	
	 /**
	  * Set from the intent in onCreate. The fragment reads its identifier, name and authorName
	  * through getActivity(), so the fragment depends on this field being set.
	  */
	 public Recipe recipe;
	 public boolean showTopAd;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// recipe and uiHelper are set before super.onCreate, so both already exist when the
		// fragment restored by the superclass reaches back into this activity.
		recipe = getIntent().getParcelableExtra("Recipe");
		showTopAd = KokkiUtils.shouldShowRecipeViewTopAds(this);
		this.uiHelper = new UiLifecycleHelper(this, null);
		this.uiHelper.onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_recipe_view);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Add the fragment only on a fresh start. After a configuration change the fragment
		// manager restores the existing fragment, and adding another would stack a second copy in
		// the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new RecipeViewFragment()).commit();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Hands results back to the Facebook helper so the pending share-dialog call can complete.
		// Both callbacks only log.
		this.uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(final FacebookDialog.PendingCall pendingCall, final Exception error, final Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(final FacebookDialog.PendingCall pendingCall, final Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.uiHelper.onResume();
		// Registers this activity with DataEngine's login callbacks each time it resumes.
		DataEngine.getInstance().addLoginCallback(this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		this.uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.uiHelper.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes to the parent activity declared for this activity, instead of simply
			// finishing it.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fragment that renders the recipe as HTML in a WebView.
	 */
	public static class RecipeViewFragment extends Fragment {
		/**
		 * Bundle keys shared by onSaveInstanceState and the restore path in onCreateView. Keep
		 * both sides in step when adding state.
		 */
		static final String STATE_HTML_DATA = "recipeHtmlData";
		static final String STATE_EMAIL_DATA = "recipeEmailData";
		static final String STATE_IS_RECIPE_PUBLIC = "recipeIsPublic";
		static final String STATE_BACKLIGHT_KEEP_ON = "backlightKeepOn";
		static final String STATE_RECIPE_NAME = "recipeName";

		public WebView webView;

		private boolean hasConnectionError;
		private TextView backLightLabel;
		private ImageView backLightSymbol;
		private View mProgressBar;
		private View connectionErrorPanel;
		private View connectionErrorPanelLoading;
		public String mRecipeName;
		public String mHtmlData;
		public String mEmailData;
		/**
		 * Holds the finished page while the partner name is being fetched. gotPartnerName reads
		 * it, moves the result into mHtmlData and sets it back to null.
		 */
		public String mHtmlDataLoading; // IF we are loading a partner name and temp storage for HTML data
		boolean mIsPublic;
		boolean mHasFacebook;
		public boolean backlightKeepOn;
		
		/**
		 * Analytics dimensions. getRecipe resets all three to "default" on each load, then
		 * replaces each with the first entry of the matching JSON array when there is one.
		 */
		String mCategory = "default";
		String mFeatures = "default";
		String mMainingredient = "default";

		
		/**
		 * Guards against sending the same add-to-list request twice. It is set before the request
		 * goes out and cleared on any failure so the user can retry. It lives only in memory and
		 * is reset in onCreateView.
		 */
		boolean ingredientsAlreadyAddedToShoppingList;
		private boolean alreadyCopiedToDeskdrawer;

		/**
		 * While non-null, a request is in flight. getRecipe, getPartnerInfo and getShareCount
		 * cancel it before starting their own, and the page's add-to-list and copy links are
		 * skipped while it is set.
		 */
		RequestHandle requestHandle = null; // Current (async) request handle - note this is not restored on rotation (as it can't be usually restored)
		
		@Override
		public void onDestroy() {
			// Cancels the in-flight request so its callbacks don't run against a destroyed
			// fragment.
			if (requestHandle != null) {
				DataEngine.cancelRequestAsync(requestHandle);
				requestHandle = null;
			}
			super.onDestroy();
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final View rootView = inflater.inflate(R.layout.fragment_recipe_view, container, false);

			// Cleared so the share button ignores taps until a recipe has loaded and set the name
			// again.
			this.mRecipeName = null; // Clear current recipe
			mHtmlData = null;
			mHasFacebook = KokkiUtils.hasFacebookApp();
			setHasOptionsMenu(true);

			ingredientsAlreadyAddedToShoppingList = false; // Initialize shoppinglist logic
			alreadyCopiedToDeskdrawer = false; // Initialize deskdrawer logic

			connectionErrorPanel = rootView.findViewById(R.id.connection_error_panel);
			connectionErrorPanelLoading = rootView.findViewById(R.id.connection_error_panel_loading);
			connectionErrorPanel.setClickable(true);
			// While the error panel is showing, tapping it retries the whole recipe fetch.
			connectionErrorPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getRecipe(); // Reload recipes
				}
			});
			setHasConnectionError(false);
			backLightLabel = ((TextView) rootView.findViewById(R.id.backlightLabel));
			backLightSymbol = ((ImageView) rootView.findViewById(R.id.backlightSymbol));

			rootView.findViewById(R.id.backlightBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The toast reads backlightKeepOn after toggleBacklight has updated it, so it
					// announces the new state.
					toggleBacklight(!backlightKeepOn);
					Toast.makeText(getActivity(), getResources().getString(backlightKeepOn ? R.string.backlight_toggle_on
							: R.string.backlight_toggle_off), Toast.LENGTH_LONG).show();
				}
			});

			rootView.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mRecipeName == null || mEmailData == null) return; // Nothing to share before the recipe has loaded
					// The popup is anchored to the share button. Each item passes the loaded name
					// (and, for email, the prepared text) to the matching share method on the
					// activity.
					PopupMenu popup = new PopupMenu(getActivity(), getView().findViewById(R.id.shareBtn));
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.share, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == R.id.action_share_facebook) {
								((RecipeViewActivity)(getActivity())).shareFacebook(mRecipeName);
								return true;
							}
							if (item.getItemId() == R.id.action_share_twitter) {
								((RecipeViewActivity)(getActivity())).shareTwitter(mRecipeName);
								return true;
							}
							if (item.getItemId() == R.id.action_share_whatspp) {
								((RecipeViewActivity)(getActivity())).shareWhatsApp(mRecipeName);
								return true;
							}
							if (item.getItemId() == R.id.action_share_email) {
								((RecipeViewActivity)(getActivity())).shareEmail(mRecipeName,mEmailData);
								return true;
							}
							return false;
						}
					});
					popup.show();
				}
			});

			this.webView = (WebView) rootView.findViewById(R.id.webview);
			final WebSettings webSettings = this.webView.getSettings();
			webSettings.setJavaScriptEnabled(true); // JavaScript is needed for the image slider
			// Every load skips the WebView cache.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 

			mProgressBar = rootView.findViewById(R.id.progressCircle);

			this.webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					// Clicked URLs are matched by substring in this order, and the method returns
					// true for every URL, so the WebView never navigates by itself. Tokens trigger
					// app actions, other http(s) links open in an external viewer, and anything
					// else is dropped.
					if (url.contains("add_to_cart")) {
						Log.v(TAG, "Got add_to_cart");
						// Skipped while any request is pending, so a tap during a load or a copy
						// does nothing.
						if (requestHandle == null)
							addIngredientsToDefaultShoppingList();
					} else if (url.contains("%%facebookshare%%")) {
						Log.v(TAG, "Facebook share");
						((RecipeViewActivity)(getActivity())).shareFacebook(mRecipeName);
					} else if (url.contains("%%feedback")) {
						KokkiUtils.openFeedbackEmail(getActivity());
					}  else if (url.contains("%%webpage")) {
						// Builds a site-relative path from the recipe id, e.g. id 42 gives
						// "/reseptit/nayta/42/".
						final String recipeurl = "/reseptit/nayta/" + recipeId() + "/";
						KokkiUtils.openMeltetoWebsiteUrl(getActivity(), recipeurl);
					} else if (url.contains("%%copytodesk%%")) {
						Log.v(TAG, "Copy to deskdrawer");
						if (requestHandle == null)
							copyToDeskDrawer();
					} else if (url.contains("http://") || url.contains("https://")) {
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					return true;
				}
			});
			boolean gotData = false;
			// The saved page is reused only when both the HTML and the email text came back. For
			// example, HTML saved but email text null sets gotData to false, and the recipe is
			// downloaded again.
			if (savedInstanceState != null) {
				backlightKeepOn = savedInstanceState.getBoolean(STATE_BACKLIGHT_KEEP_ON);
				mIsPublic = savedInstanceState.getBoolean(STATE_IS_RECIPE_PUBLIC);
				mRecipeName = savedInstanceState.getString(STATE_RECIPE_NAME);
				String data = savedInstanceState.getString(STATE_HTML_DATA);
				String emaildata = null;
				if (data != null) {
					mHtmlData = data;
					gotData = true;
				}
				
				emaildata = savedInstanceState.getString(STATE_EMAIL_DATA);
				if (emaildata != null && gotData) {
					mEmailData = emaildata;
					gotData = true;
				} else {
					gotData = false;
				}
					
				if (gotData) {
					setWebDataToBrowser(mHtmlData);
				}
			} else {
				backlightKeepOn = false;
			}
			// Applies the restored or default backlight state. This also hides the action bar when
			// the backlight is on.
			toggleBacklight(backlightKeepOn);
			if (!gotData) { // For some reason we didn't load data, just download it again
				setViewLocked(true);
				getRecipe();
			} else {
				setViewLocked(false);
			}
			
			return rootView;
		}
		/**
		 * Does nothing before onCreateView has found the panels. Every call also hides the loading
		 * panel that getRecipe shows.
		 */
		protected void setHasConnectionError(boolean hasError) {
			if (connectionErrorPanel != null) {
				this.hasConnectionError = hasError;
				connectionErrorPanel.setVisibility(hasError ? View.VISIBLE : View.INVISIBLE);
				connectionErrorPanelLoading.setVisibility(View.INVISIBLE);
			}
		}
		/**
		 * Needs an attached RecipeViewActivity with a support action bar. The keep-screen-on
		 * window flag and a hidden action bar always change together here, so "backlight on" also
		 * means a full-height page.
		 */
		final void toggleBacklight(final boolean val){
			RecipeViewActivity activity = (RecipeViewActivity)(getActivity());
			ActionBar actionBar = activity.getSupportActionBar();
			if(val){
				actionBar.hide();
			}

			else{
				actionBar.show();
			}
			backlightKeepOn = val;
			backLightLabel.setText(backlightKeepOn ? R.string.backlight_on : R.string.backlight_off);
			final int imageResource = backlightKeepOn ? R.drawable.light_on : R.drawable.light_off;
			backLightSymbol.setImageDrawable(getResources().getDrawable(imageResource));

			if (backlightKeepOn) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		
		@Override
		public void onSaveInstanceState(final Bundle savedInstanceState) {
			// Null name, HTML or email text is stored as null. onCreateView treats a null as
			// missing and downloads the recipe again.
			savedInstanceState.putString(STATE_HTML_DATA,mHtmlData);
			savedInstanceState.putString(STATE_EMAIL_DATA,mEmailData);
			savedInstanceState.putBoolean(STATE_BACKLIGHT_KEEP_ON, backlightKeepOn);
			savedInstanceState.putBoolean(STATE_IS_RECIPE_PUBLIC,mIsPublic);
			savedInstanceState.putString(STATE_RECIPE_NAME,mRecipeName);
		}
		
		// Sets the Data to Android WebView Browser
		void setWebDataToBrowser(String webData) {
			// The asset base URL lets the relative CSS, script and footer image paths in the
			// templates load from the app's bundled html folder.
			webView.loadDataWithBaseURL("file:///android_asset/html/",webData,"text/html", "UTF-8", null);
		}
		
		// Locks/unlocks view (used when doing a network request)
		final void setViewLocked(boolean locked) {
			// Both views may still be null if this is called before onCreateView has found them.
			if (webView != null) {
				webView.setEnabled(!locked);
				webView.setClickable(!locked);
			}
			if (mProgressBar != null) {
				mProgressBar.setVisibility(locked? View.VISIBLE : View.INVISIBLE);
			}
		}
		
		
		// Copies the recipe to deskdrawer
		final void copyToDeskDrawer() {
			// Requires a logged-in user. Otherwise only an error popup is shown and no request or
			// analytics event is sent.
			final DataEngine engine = DataEngine.getInstance();
			if (!engine.isLoggedIn()) {
				KokkiUtils.showErrorPopUp(getActivity(), R.string.error_notlogged_title, R.string.error_notlogged_body);
			} else {
				Tracker t = KokkiUtils.getGATracker(getActivity());
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
				// The analytics event is sent before the duplicate check, so repeated taps are
				// counted even when no new copy is requested.
				builder.setCategory(getString(R.string.ga_category_recipeview)).setAction(getString(R.string.ga_action_recipeview_copytodeskdrawer));
				setGALabelAndDimensionsToRecipeData(builder);
				t.send(builder.build());
				if (alreadyCopiedToDeskdrawer) {
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_recipe_already_copied_to_deskdrawer), Toast.LENGTH_LONG).show();
				} else {
					alreadyCopiedToDeskdrawer = true;
					// The path is relative to DataEngine's base, e.g. recipe 42 gives
					// "recipes/42/copy". The request body carries the current user id.
					final String url = String.format("recipes/%s/copy", recipeId());
					// Launch background copy request
					engine.updateLoginHeaders();
					final RequestParams params = new RequestParams();
					params.add("userId", engine.getUserId());
					setViewLocked(true);
					requestHandle = engine.post(url, params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
							if (getActivity() != null) {
								requestHandle = null;
								Log.v(TAG,"copyToDeskDrawer onSuccess");
								Toast.makeText(getActivity(), getResources().getString(R.string.toast_recipe_copied_to_deskdrawer), Toast.LENGTH_LONG).show();
								setViewLocked(false);
							}
						}
	
						@Override
						public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
							if (getActivity() != null) {
								requestHandle = null;
								Log.v(TAG,"copyToDeskDrawer GOT WRONG onSuccess RESPONSE (JSONArray)!");
								KokkiUtils.showConnectionErrorPopup(getActivity()); // Show failure message
								alreadyCopiedToDeskdrawer = false;
								setViewLocked(false);
							}
						}
	
						@Override
						public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
							if (getActivity() != null) {
								Log.v(TAG,"copyToDeskDrawer FAILED STATUS CODE " + statusCode);
								requestHandle = null;
								KokkiUtils.showConnectionErrorPopup(getActivity()); // Show failure message
								alreadyCopiedToDeskdrawer = false;
								setViewLocked(false);
							}
						}
	
						@Override
						public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
							if (getActivity() != null) {
								Log.v(TAG,"copyToDeskDrawer FAILED STATUS CODE " + statusCode);
								requestHandle = null;
								KokkiUtils.showConnectionErrorPopup(getActivity()); // Show failure message
								alreadyCopiedToDeskdrawer = false;
								setViewLocked(false);
							}
						}
					});
				}
			}
		}

		// Adds ingredients to the default shopping list (of user)
		final void addIngredientsToDefaultShoppingList() {
			final DataEngine engine = DataEngine.getInstance();
			if (!engine.isLoggedIn()) {
				KokkiUtils.showErrorPopUp(getActivity(), R.string.error_notlogged_title, R.string.error_notlogged_body);
			} else {
				// -1 means DataEngine knows no default list for this user, e.g. one not yet looked
				// up. getRecipe starts that lookup when a recipe loads.
				final int defaultShoppingListId = engine.getDefaultShoppingListId();
				if (defaultShoppingListId == -1) {
					KokkiUtils.showErrorPopUp(getActivity(), R.string.error_nodefaultshoppinglist_title, R.string.error_nodefaultshoppinglist_body);
				} else if (ingredientsAlreadyAddedToShoppingList) {
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_ingredients_already_added), Toast.LENGTH_LONG).show();
				} else {
					Tracker t = KokkiUtils.getGATracker(getActivity());
					HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
					builder.setCategory(getString(R.string.ga_category_recipeview)).setAction(getString(R.string.ga_action_recipeview_addtolist));
					setGALabelAndDimensionsToRecipeData(builder);
					t.send(builder.build());
					// Set before the request so a second tap shows the "already added" toast. For
					// example, list 7 gives "shoppinglists/7/copy_ingredients_from_recipe", with
					// the recipe id in the body.
					ingredientsAlreadyAddedToShoppingList = true;
					final String url = String.format("shoppinglists/%d/copy_ingredients_from_recipe", defaultShoppingListId);
					// Launch background add request
					engine.updateLoginHeaders();
					final RequestParams params = new RequestParams();
					params.add("recipeId", recipeId());
					setViewLocked(true);
					requestHandle = engine.post(url, params, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
							requestHandle = null;
							Log.v(TAG,"addIngredientsToDefaultShoppingList onSuccess");
							Toast.makeText(getActivity(), getResources().getString(R.string.toast_ingredients_added_to_shopplist), Toast.LENGTH_LONG).show();
							setViewLocked(false);
						}

						@Override
						public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
							requestHandle = null;
							Log.v(TAG,"addIngredientsToDefaultShoppingList GOT WRONG onSuccess RESPONSE (JSONArray)!");
							KokkiUtils.showConnectionErrorPopup(getActivity()); // Show failure message
							ingredientsAlreadyAddedToShoppingList = false;
							setViewLocked(false);
						}

						@Override
						public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
							Log.v(TAG,"addIngredientsToDefaultShoppingList FAILED STATUS CODE " + statusCode);
							requestHandle = null;
							KokkiUtils.showConnectionErrorPopup(getActivity()); // Show failure message
							ingredientsAlreadyAddedToShoppingList = false;
							setViewLocked(false);
						}

						@Override
						public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
							Log.v(TAG,"addIngredientsToDefaultShoppingList FAILED STATUS CODE " + statusCode);
							requestHandle = null;
							KokkiUtils.showConnectionErrorPopup(getActivity()); // Show failure message
							ingredientsAlreadyAddedToShoppingList = false;
							setViewLocked(false);
						}
					});
				}
			}
		}

		@Override
		public boolean onOptionsItemSelected(final MenuItem item) {
			// Reports every menu item as handled without doing anything.
			item.getItemId();
			return true;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Send screen analytics
			Tracker t = KokkiUtils.getGATracker(getActivity());
			if (getActivity() != null && ((RecipeViewActivity)(getActivity())).recipe != null) {
				String recipename = ((RecipeViewActivity)(getActivity())).recipe.name.replace(" ","");
				t.setScreenName("RecipeView/" + recipename);
			} else {
				t.setScreenName("RecipeView");
			}
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		final void setFacebookLiked(int liked) {
			// Updates the live page through the header's JavaScript function and patches the
			// stored HTML as well, so a rebuilt view shows the count too. For example, 12 becomes
			// "(12)" inside the facebooklikes element.
			webView.loadUrl("javascript:setFacebookLiked('(" + liked +")')");
			mHtmlData = mHtmlData.replace("<b class='facebooklikes'></b>", "<b class='facebooklikes'>(" + liked + ")</b>");
		}
		final String recipeId() {
			// Needs the fragment attached to a RecipeViewActivity whose recipe was set from the
			// intent.
			return Integer.toString(((RecipeViewActivity)(getActivity())).recipe.identifier);
		}

		private String authorName() {
			return ((RecipeViewActivity)(getActivity())).recipe.authorName;
		}

		final void setGALabelAndDimensionsToRecipeData(HitBuilders.EventBuilder builder) {
			// Dimension slots 1 to 3 carry category, feature and main ingredient. The label joins
			// category, main ingredient and name, e.g. "soups-pea-Pea soup".
			builder.setCustomDimension(1, mCategory);
			builder.setCustomDimension(2, mFeatures);
			builder.setCustomDimension(3, mMainingredient);
			builder.setLabel(mCategory + "-" + mMainingredient + "-" + mRecipeName);
		}
		
		final void getRecipe() { 
			// Cancels the pending request so only this fetch's callbacks update the page. Login
			// headers are sent only when logged in, so a logged-out user fetches as a guest.
			if (requestHandle != null) {
				DataEngine.cancelRequestAsync(requestHandle);
				requestHandle = null;
			}
			final DataEngine engine = DataEngine.getInstance();
			final RequestParams params = new RequestParams();
			final String recipeId = recipeId();
			if (engine.isLoggedIn()) {
				engine.updateLoginHeaders();
			} else {
				engine.clearLoginHeaders();
			}
			// The loading panel stays visible until setHasConnectionError runs in one of the
			// callbacks.
			connectionErrorPanelLoading.setVisibility(View.VISIBLE);
			Log.v(TAG,"get Recipe " + recipeId);
			requestHandle = engine.get("recipes/"+recipeId, params, new JsonHttpResponseHandler() {
				

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
					Log.v(TAG,"getRecipe onSuccess");

					requestHandle = null; // All done
					// A response that arrives after the fragment has been detached is dropped.
					if (getActivity() != null) {
						setHasConnectionError(false);
						// First extract recipe title
						try {
							String title = response.getString("title");
							mRecipeName = title;
		
							// Instructions HTML is embedded in "contentHtml"
							final String html = response.getString("contentHtml");
			
							int timeClass = 0;
							try {
								// A missing time object leaves 0, which falls through to the "not
								// specified" label. Only the exact bucket values below get a
								// label, e.g. 60 gives "30 - 60 min", while 45 gives the default,
								// and then no time line goes into the email text.
								timeClass = response.getJSONObject("time").getInt("total");
							} catch (JSONException e) {}
							final boolean gotTime;
							String timeOut;
							switch (timeClass) {
							case 15:
								timeOut = "Alle 15 min";
								gotTime = true;
								break;
							case 30:
								timeOut = "15 - 30 min";	
								gotTime = true;
								break;
							case 60:
								timeOut = "30 - 60 min";
								gotTime = true;
								break;
							case 90:
								timeOut = "1 - 1,5 h";		
								gotTime = true;
								break;
							case 120:
								timeOut = "1,5 - 2 h";		
								gotTime = true;
								break;
							case 180:
								timeOut = "2 - 3 h";		
								gotTime = true;
								break;
							case 360:
								timeOut = "3 - 6 h";		
								gotTime = true;
								break;
							case 720:
								timeOut = "6 - 12 h";		
								gotTime = true;
								break;
							case 1440:
								timeOut = "12 - 24 h";		
								gotTime = true;
								break;
							case 9999:
								timeOut = "yli 24 h";		
								gotTime = true;
								break;
							default:
								timeOut = "Ei m&auml;&auml;ritetty";
								gotTime = false;
								break;
							}
		
							// Do we share to facebook? Only if it is public
				
							mIsPublic = response.getBoolean("isPublic");
							if (!mIsPublic) {
								mHasFacebook = false; // no Facebook sharing if not public
							}

							// isOriginal decides further down whether the partner name is fetched.
							final boolean isOriginal = response.getBoolean("isOriginal");
		
							String webData = HTML_HEADER;
		
							mEmailData = "";
							webData += String.format(HTML_TITLE, TextUtils.htmlEncode(title));
							// The email text starts with the upper-cased title, and the time line
							// is added only when a bucket matched.
							mEmailData += mRecipeName.toUpperCase() + " - Cookbook.example resepti\r\n\r\n";
							if (gotTime) {
								mEmailData += "Valmistusaika: " + timeOut + "\r\n";
							}
							
							mCategory = "default";
							mFeatures = "default";
							mMainingredient = "default";
							try {
								// Each array is optional. If it is missing or empty, getString(0)
								// throws and the value stays "default".
								JSONArray categoriesArray = response.getJSONArray("categories");
								mCategory = categoriesArray.getString(0); // first category
							} catch (JSONException e) {}
							
							try {
								JSONArray featuresArray = response.getJSONArray("features");
								mFeatures = featuresArray.getString(0); // first feature
							} catch (JSONException e) {}
							
							try {
								JSONArray ingredientsArray = response.getJSONArray("mainIngredients");
								mMainingredient = ingredientsArray.getString(0); // first ingredient
							} catch (JSONException e) {}
							
							// This analytics event goes out after the three dimensions are filled,
							// so it carries this recipe's values.
							Tracker t = KokkiUtils.getGATracker(getActivity());
							HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
							builder.setCategory(getString(R.string.ga_category_recipeview)).setAction(getString(R.string.ga_action_recipeview_showrecipe));
							setGALabelAndDimensionsToRecipeData(builder);
							t.send(builder.build());
							
							// Extract image(s)
							try {
								// A missing images key, or a bad entry, skips the rest of this
								// block, including the content-pane start. The load goes on with
								// the ingredients.
								final JSONArray images = response.getJSONArray("images");
								boolean manyImages = (images.length() > 1);
								if (manyImages) {
									webData += HTML_IMAGES_START;
								}
								for (int i = 0; i < images.length(); i++) {
									final JSONObject image = images.getJSONObject(i);
									final JSONObject variants = image.getJSONObject("variants");
									String largeUrl = variants.getString("large");
									// Swaps one fixed host string for another in each image URL
									// before it is written into the style attribute.
									largeUrl = largeUrl.replace("203.0.113.34","www.cookbook.example");
									webData += String.format((manyImages ? HTML_IMAGE : HTML_IMAGE_ONLY_ONE),TextUtils.htmlEncode(largeUrl));
								}
								if (manyImages) {
									webData += HTML_IMAGES_END;
								}
								// Images done, continue with content
								webData += HTML_CONTENT_START;
							} catch (final JSONException e) {
								// No images... hopefully can continue anyway..
							}

							// Create ingredients block
							webData +=  HTML_INGREDIENTS_START;
							webData += HTML_SUBHEADER_INGREDIENTS;
							mEmailData += "Raaka-aineet:\r\n";
							// ingredients is required. If it is missing, the JSONException reaches
							// the outer catch and the connection-error panel is shown.
							final JSONArray ingredients = response.getJSONArray("ingredients");
							for (int i = 0; i < ingredients.length(); i++) {
								final JSONObject ingredient = ingredients.getJSONObject(i);
								// Header rows give a bold heading line. Other rows need amount,
								// unit and name, and go into both the HTML and an indented email
								// line, e.g. "  2 dl milk".
								if (ingredient.getBoolean("isHeader")) {
									final String name = ingredient.getString("name");
									webData += String.format(HTML_INGREDIENT_HEADER, TextUtils.htmlEncode(name));
									mEmailData += name + "\r\n";
								} else {
									final String name = ingredient.getString("name");
									final String amount = ingredient.getString("amount");
									final String unit = ingredient.getString("unit");
									webData += String.format(HTML_INGREDIENT, TextUtils.htmlEncode(amount), TextUtils.htmlEncode(unit), TextUtils.htmlEncode(name));
									mEmailData += "  " + amount + " " + unit + " " + name + "\r\n";
								}
							}
							webData += HTML_INGREDIENTS_END;
		
							//  Create the instructions block
							webData += HTML_INSTRUCTIONS_START;
							// Html.fromHtml removes the instruction markup, so the email gets
							// plain text.
							mEmailData += "\r\n\r\nOhjeet:\r\n" + Html.fromHtml(html).toString() + "\r\n";
							webData += String.format(HTML_SUBHEADER_INSTRUCTIONS,timeOut);
							webData += String.format(HTML_INSTRUCTIONS, html);
		
							// introduction is required like ingredients. The email gets it only
							// when it is longer than one character, while the page always gets it,
							// encoded.
							final String comment = response.getString("introduction");
							webData += String.format(HTML_AUTHORCOMMENT, TextUtils.htmlEncode(comment));
							webData += HTML_INSTRUCTIONS_END;
		
							if (comment != null && comment.length() > 1) {
								mEmailData += "Tekij\u00e4n kommentti:\r\n" + comment + "\r\n";
							}
							
							// This URL carries email tracking parameters and ends the email text.
							String recipeurl = ((RecipeViewActivity)(getActivity())).getRecipeUrl(mRecipeName,"email","recipeview"); 
							webData += HTML_CONTENT_END;
		
							// This element will have the name of the author put here
							webData += HTML_AUTHORFIELD;
							// If not logged in or not author, add (copy to deskdrawer)
							final String authorString = Integer.toString(response.getInt("authorId"));
				
							if (!authorString.equals(DataEngine.getInstance().getUserId()))
								webData += HTML_ADD_TO_DESKDRAWER;
		
							webData += HTML_FOOTER;
		
							final String authorName = response.getString("authorUsername");
							if (authorName != null) {
								// Fills the author marker with the prefix string and the encoded
								// username. gotPartnerName may later replace this whole div.
								webData = webData.replace(HTML_AUTHORFIELD,"<div class='authorname'>" + getString(R.string.author_info_prefix) + TextUtils.htmlEncode(authorName) + "</div>");
								mEmailData +=  "\r\nReseptin tekij\u00e4: " + authorName + "\r\n\r\n";
							}
							mEmailData += recipeurl;
				
							setViewLocked(false);
				
							// Starts the default shopping-list lookup now, so the add-to-list link
							// can work later in this session.
							if (DataEngine.getInstance().getDefaultShoppingListId() == -1)
								DataEngine.getInstance().updateDefaultShoppingListForUser(getActivity());
							boolean waitingForPartnerData = false;
							// For an original recipe with a non-zero partner id, the page is
							// parked in mHtmlDataLoading and shown only after the partner request
							// finishes. In every other case it is shown at once.
							if (isOriginal) {
								int partnerId = response.getInt("partnerId");
								if (partnerId != 0) {
									mHtmlDataLoading = webData;
									getPartnerInfo(partnerId);
									waitingForPartnerData = true;
								}
							} 
							if (!waitingForPartnerData) {
								mHtmlData = webData;
								setWebDataToBrowser(mHtmlData);
							}
						} catch (JSONException e) {
							// Any required field that is missing lands here. The panel lets the
							// user tap to retry.
							e.printStackTrace();
							setHasConnectionError(true);
							setViewLocked(false);
						}
					}
				}

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
					requestHandle = null;
					Log.v(TAG,"getRecipe GOT WRONG onSuccess RESPONSE (JSONArray)!");
					setHasConnectionError(true);
					setViewLocked(false);
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
					Log.v(TAG,"getRecipe FAILED STATUS CODE " + statusCode);
					requestHandle = null;
					setHasConnectionError(true);
					setViewLocked(false);
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
					Log.v(TAG,"getRecipe FAILED STATUS CODE " + statusCode);
					requestHandle = null;
					setHasConnectionError(true);
					setViewLocked(false);
				}
			});
		}

		
		final void getPartnerInfo(int partnerId) {
			// Cancels any pending request and fetches the partner without login headers. Every
			// callback ends in gotPartnerName, so the parked page is shown whether the name
			// arrives or not.
			if (requestHandle != null) {
				DataEngine.cancelRequestAsync(requestHandle);
				requestHandle = null;
			}
			final DataEngine engine = DataEngine.getInstance();
			final RequestParams params = new RequestParams();
			engine.clearLoginHeaders();
			requestHandle = engine.get("partners/"+Integer.toString(partnerId), params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
					requestHandle = null; // All done
					Log.v(TAG,"getPartnerInfo onSuccess (JSONObject)");
					try {
						String partnerName = response.getString("name");
						gotPartnerName(partnerName);
					} catch (JSONException e) {
						gotPartnerName(null);
					}
				}

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
					requestHandle = null;
					Log.v(TAG,"getPartnerInfo GOT WRONG onSuccess (JSONArray)!");
					gotPartnerName(null);
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
					Log.v(TAG,"getPartnerInfo FAILED STATUS CODE " + statusCode);
					requestHandle = null;
					gotPartnerName(null);
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
					Log.v(TAG,"getPartnerInfo FAILED STATUS CODE " + statusCode);
					requestHandle = null;
					gotPartnerName(null);
				}
			});
		}

		final void gotPartnerName(String partner) {
			if (partner != null) {
				// Replaces the first authorname div, including its prefix and username, with just
				// the encoded partner name. quoteReplacement keeps any $ or backslash in the name
				// literal. For example, "<div class='authorname'>…</div>" becomes "<div
				// class='authorname'>PartnerName</div>".
				mHtmlData = mHtmlDataLoading.replaceFirst("<div class='authorname'>[^<]*</div>", java.util.regex.Matcher.quoteReplacement("<div class='authorname'>" + TextUtils.htmlEncode(partner) + "</div>"));
			} else {
				mHtmlData = mHtmlDataLoading;
			}
			mHtmlDataLoading = null;
			setWebDataToBrowser(mHtmlData); // update data
			// The share count is requested only after the page has been loaded, since
			// setFacebookLiked patches both the page and mHtmlData.
			getShareCount();
		}
		
		// Fetches the Facebook share count of this recipe
		private void getShareCount() { 
			// Uses the plain recipe URL, with no tracking parameters. Login headers are cleared
			// before this external call.
			String url = ((RecipeViewActivity)(getActivity())).getRecipeUrl(mRecipeName);
			if (requestHandle != null) {
				DataEngine.cancelRequestAsync(requestHandle);
				requestHandle = null;
			}
			final DataEngine engine = DataEngine.getInstance();
			final RequestParams params = new RequestParams();
			engine.clearLoginHeaders();
			requestHandle = engine.getExternal("http://graph.facebook.com/?id="+url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
					requestHandle = null; // All done
					if (getActivity() != null) {
						Log.v(TAG,"getShareCount onSuccess (JSONObject)");
						boolean gotshares = false;
						try {
							// The count comes from "shares" first and from "likes" only if shares
							// is missing or zero. A count of zero or below is never shown.
							int sharecount = response.getInt("shares");
							if (sharecount > 0) {
								gotshares = true;
								setFacebookLiked(sharecount);
							}
						} catch (JSONException e) {}
						if (!gotshares) {
							try {
								int sharecount = response.getInt("likes"); // Fall back to likes
								if (sharecount > 0) {
									setFacebookLiked(sharecount);
								}
							} catch (JSONException e) {}
						}
					}
				}

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
					// Array responses and failures only clear the handle. The page keeps an empty
					// count.
					requestHandle = null;
					Log.v(TAG,"getShareCount GOT WRONG onSuccess (JSONArray)!");
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
					Log.v(TAG,"getShareCount FAILED STATUS CODE " + statusCode);
					requestHandle = null;
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
					Log.v(TAG,"getShareCount FAILED STATUS CODE " + statusCode);
					requestHandle = null;
				}
			});
		}

	
	}
	
	// Returns URL for this recipe. Pass a searchword string to add it to description
	public String getRecipeUrl(String name) { 
		// With a null medium no tracking parameters are added.
		return getRecipeUrl(name,null,null);
	}
	// Returns URL for this recipe. Pass a searchword string to add it to description
	public String getRecipeUrl(String name, String UTMmedium, String UTMcampaign) {
		// The result has the form "…/reseptit/nayta/<id>/<encoded name>". For example, id 42 and
		// "Pea soup" end in "42/Pea%20soup", and with a medium of "email" and a campaign of
		// "recipeview" the query
		// "?utm_source=cookbookapp&utm_medium=email&utm_campaign=recipeview" follows. Spaces
		// become %20 because URLEncoder produces "+". The campaign is appended as given, and null
		// is returned only if UTF-8 encoding throws.
		String url = null;
		try {
			int id = recipe.identifier;
			
			StringBuilder builder = new StringBuilder("http://www.cookbook.example/reseptit/nayta/");
			builder.append(id);
			builder.append("/");
			String nameurlencoded = URLEncoder.encode(name, "utf-8").replace("+","%20");
			builder.append(nameurlencoded);
			if (UTMmedium != null) {
			    builder.append("?utm_source=cookbookapp");
			    builder.append("&utm_medium="+UTMmedium);
			    builder.append("&utm_campaign="+UTMcampaign);
			}
			url = builder.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	// WHATSAPP Sharing is just sending with the target reference
		public void shareWhatsApp(String title) { 
			// The intent targets the WhatsApp package directly. If it isn't installed,
			// startActivity throws and the error popup is shown. The analytics hit is sent only
			// after a successful start. String.valueOf turns a null title into "null".
			String url = getRecipeUrl(title,"whatsapp","recipeview");
			StringBuilder builder = new StringBuilder(String.valueOf(title));
			builder.append(" - cookbook.example resepti ");
			builder.append(url);
			String msg = builder.toString();
		    Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		    sendIntent.setType("text/plain");
		    sendIntent.setPackage("com.whatsapp");
		     try {
			 startActivity(sendIntent);
			 Tracker t = KokkiUtils.getGATracker(this);
			 t.send(new HitBuilders.SocialBuilder()
	        	.setNetwork("WhatsApp")
	        	.setAction("Send")
	        	.setTarget(getRecipeUrl(title))
	        	.build());
		     } catch(ActivityNotFoundException ex) {
		    	 KokkiUtils.showErrorPopUp(this, R.string.share_error_whatsapp_title, R.string.share_error_whatsapp_body);
		     }
	}
	// TWITTER Sharing is just sending with the target reference
	public void shareTwitter(String title) { 
		String url = getRecipeUrl(title,"twitter","recipeview");
		StringBuilder builder = new StringBuilder(String.valueOf(title));
		builder.append(" - cookbook.example resepti ");
		builder.append(url);
		String msg = builder.toString();
		try {
			  // Opens the web tweet composer with the whole message URL-encoded. Encoding or
			  // missing-viewer errors are swallowed, and then no analytics hit is sent.
			  String tweetUrl = "https://twitter.com/intent/tweet?text="+ URLEncoder.encode(msg,"utf-8").replace("+","%20");
			  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
			  startActivity(intent);
			  Tracker t = KokkiUtils.getGATracker(this);
			  t.send(new HitBuilders.SocialBuilder()
		        	.setNetwork("Twitter")
		        	.setAction("Tweet")
		        	.setTarget(getRecipeUrl(title))
		        	.build());
		} catch(UnsupportedEncodingException e) {
				
		} catch(ActivityNotFoundException ex) {
				
		}
		
		  
	}
	// FACEBOOK Sharing uses the share dialog when the app is installed, otherwise the web share page
	public void shareFacebook(String title) { 
		// If the app is installed, the native share dialog is used, and uiHelper tracks it so the
		// result arrives in onActivityResult. Otherwise the web share page opens in a viewer, and
		// only that path sends a social analytics hit.
		if (KokkiUtils.hasFacebookApp()) {
			String url = getRecipeUrl(title,"facebook","recipeview");
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this).setLink(url).build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} else {
			String url = getRecipeUrl(title,"facebook","recipeview");
			try {
				  String shareUrl = "http://www.facebook.com/share.php?u="+URLEncoder.encode(url,"utf-8")+"&title=" + URLEncoder.encode(title,"utf-8").replace("+","%20");
				  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl));
				  startActivity(intent);
				  Tracker t = KokkiUtils.getGATracker(this);
				  t.send(new HitBuilders.SocialBuilder()
			        	.setNetwork("Facebook")
			        	.setAction("Share")
			        	.setTarget(getRecipeUrl(title))
			        	.build());
			} catch(UnsupportedEncodingException e) {
						
			} catch(ActivityNotFoundException ex) {
						
			}
		}
	}
	public void shareEmail(String recipeName, String recipeData) { 
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String subject = recipeName + " - Cookbook.example resepti";
		// Subject and body are URL-encoded with "+" replaced by %20, since a mailto URI would keep
		// a plus sign as a literal plus. If encoding throws, the raw text is used.
		try {  recipeData = URLEncoder.encode(recipeData,"utf-8").replace("+","%20"); } catch(UnsupportedEncodingException e) {	}
		try {  subject = URLEncoder.encode(subject,"utf-8").replace("+","%20"); } catch(UnsupportedEncodingException e) {	}
		Uri data = Uri.parse("mailto:?subject=" + subject + "&body=" + recipeData );
		intent.setData(data);
		// With no mail-capable app installed, the method returns quietly and no analytics hit is
		// sent.
		try { startActivity(intent); } catch(ActivityNotFoundException ex) { return; }
		Tracker t = KokkiUtils.getGATracker(this);
		t.send(new HitBuilders.SocialBuilder()
        	.setNetwork("Email")
        	.setAction("Share")
        	.setTarget(getRecipeUrl(recipeName))
        	.build());
	}
	 
}
