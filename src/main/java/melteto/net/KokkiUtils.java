/*
 * Static helpers shared across the app: device and build flags cached by initKokkiUtils, analytics
 * hooks, error and image dialogs, asset loading, and browser, mail and store intents, plus a
 * rate-the-app flow. The rating flow is a small state machine kept in the calling activity's
 * private preferences. showIntroIfNecessaryAndIncerementLaunches counts launches and stamps the
 * first-launch time, shouldShowRateAppPhase1 and shouldShowRateAppReminder read those values, and
 * the rateApp*Selected methods and the dialog button listeners write the asked, ask-again and
 * reviewed flags. The cached flags are plain static fields, so initKokkiUtils must run before
 * isTablet, isSmallScreen or isBeta are relied on, and setHasFaceBook must come after it because
 * init resets that flag.
 */
package melteto.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KokkiUtils {

	/**
	 * Preference keys for the rating flow and the ad timing; each is read and written through
	 * Activity.getPreferences, whose file is named after the activity class, so stored state only
	 * carries over between calls made from the same activity class.
	 */
	private static final String PREFERENCES_RATEAPP_FIRST_LAUNCH = "kotikokkirateapp-firstlaunch-v22";
	private static final String PREFERENCES_RATEAPP_RECIPE_VIEW_ADS_FIRST_LAUNCH = "kotikokkirateapp-firstlaunch-recipeview-v22";
	private static final String PREFERENCES_RATEAPP_LAUNCH_COUNT = "kotikokkirateapp-count-v22";
	private static final String  PREFERENCES_RATEAPP_ASKED = "kotikokkirateapp-asked-v22";
	private static final String PREFERENCES_RATEAPP_ASK_AGAIN = "kotikokkirateapp-askagain-v22";
	private static final String PREFERENCES_RATEAPP_ASK_AGAIN_TIME = "kotikokkirateapp-askagain-time-v22";
	private static final String PREFERENCES_RATEAPP_REVIEWED = "kotikokkirateapp-reviewed-v22";
	/**
	 * Day thresholds become milliseconds as N*24*60*60*1000 in int arithmetic; at 3 days that is
	 * 259,200,000, well inside the int range.
	 */
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int DAYS_UNTIL_ASK_AGAIN = 2;
	private static final int DAYS_UNTILL_SHOW_TOP_ADS = 2;
	/**
	 * Phase 1 needs at least this many recorded launches as well as DAYS_UNTIL_PROMPT elapsed
	 * days.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 4;
	
	private static String TAG = "KokkiUtils";
	
	/**
	 * Filled by initKokkiUtils; these read as false until it runs.
	 */
	private static boolean isBeta;
	private static boolean isTablet;
	private static boolean isSmallScreen;
	private static boolean hasFacebookApp;
	
	/**
	 * Cached result of the Play Services check; googlePlayServicesChecked tells
	 * isGooglePlayServicesAvailable whether the cache has been filled yet.
	 */
	private static boolean isGooglePlayServicesAvailable;
	private static boolean googlePlayServicesChecked;

	public static void initKokkiUtils(Context context)
	{
		// screenLayout packs several fields; masking keeps just the size bucket (small, normal,
		// large, xlarge, or 0 for undefined). Large and xlarge count as tablet.
		isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Only the small bucket or an undefined size of 0 falls below normal, so a normal-size
		// phone gets false here and false for isTablet.
		isSmallScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_NORMAL;
		// Reset on every init, so a value given to setHasFaceBook before this call is lost.
		hasFacebookApp = false;
		isBeta = false;
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Case-sensitive substring match: a versionName containing "beta" anywhere sets the
			// flag, one containing only "Beta" does not.
			if(pInfo.versionName.indexOf("beta") != -1)
			{
				isBeta = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	public static boolean isBeta()
	{
		return isBeta;
	}

	public static boolean hasFacebookApp()
	{
		return hasFacebookApp;
	}
	
	public static void setHasFaceBook(boolean val)
	{
		hasFacebookApp = val;
	}
	
	public static boolean isTablet()
	{
		return isTablet;
	}
	
	public static boolean isSmallScreen()
	{
		return isSmallScreen;
	}
	
	/**
	 * Checks and caches whether Google Play Services is available.
	 * @param context
	 */
	public static void updateGooglePlayServicesStatus(Context context)
	{
		// Runs the check now and overwrites the cache; call this directly to refresh after Play
		// Services may have changed.
		isGooglePlayServicesAvailable =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
		googlePlayServicesChecked = true;
	}
	
	/**
	 * Get Google Analytics Tracker
	 * @param activity
	 * @return Tracker
	 */
	public static Tracker getGATracker(Activity activity)
	{
		// Requires the application object to be a MeltetoApplication, or the cast throws.
		MeltetoApplication application = (MeltetoApplication) activity.getApplication();
		return application.getTracker();
	}

	/**
	 * Check if this device supports Google Play Services 
	 * @param context
	 * @return true if Google Play Services is available
	 */
	public static boolean isGooglePlayServicesAvailable(Context context)
	{
		// Lazy: the first call does the real check, later calls return the cached answer until
		// updateGooglePlayServicesStatus runs again.
		if(!googlePlayServicesChecked)
		{
			updateGooglePlayServicesStatus(context);
		}
		return isGooglePlayServicesAvailable;
	}

	public static void updateAnalyticsUserLoggedIn(Activity activity) {
		Tracker t = getGATracker(activity);
		// Tracker.set attaches the field to hits sent afterwards, not to hits already sent, so
		// call this again after login state changes.
		t.set("UserLoggedIn", (DataEngine.getInstance().isLoggedIn() ? "YES" : "NO"));
	}
	
	/**
	 * @return Application version as string
	 */
	public static String getAppVersion(Context context) 
	{
		// On lookup failure the stack trace is printed and a fixed fallback text is returned
		// instead of null, so callers such as getAppDeviceSpecs can always concatenate the result.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "Ei tiedossa";
	}

	public static String getMeltetoWebsiteUrl(String url)
	{
		// A null path means the site root; the path is appended as is, so it should begin with
		// "/", for example "/tietoa#feedback".
		if(url == null)
		{
			url = "";
		}
		String siteUrl = "http://www.melteto.net";
		
		Uri u = Uri.parse(siteUrl + url);
		return u.toString();
	}
	
	/**
	 * Open the Melteto website with either given url or normal front page
	 * @param c Context
	 * @param url path appended as is to the site address, or null for the front page.
	 */
	public static void  openMeltetoWebsiteUrl(Context c,String url)
	{
		// Builds the same address as getMeltetoWebsiteUrl; when no app can open web links, the
		// ActivityNotFoundException is swallowed and nothing happens.
		if(url == null)
		{
			url = "";
		}
		String siteUrl = "http://www.melteto.net";
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl + url));
			c.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {

		}
	}
	
	public static String getAppDeviceSpecs(Context c)
	{
		// Builds a block of version and device lines separated by CRLF, used as the mail body by
		// openFeedbackEmail.
		String s = "\r\n\r\n-------------------------";
		s += "\r\nKotikokin Versio: " + getAppVersion(c);
		s += "\r\nAPI: " + android.os.Build.VERSION.SDK_INT;
		s += "\r\nOhjelmistoversio: " + android.os.Build.VERSION.RELEASE;
		s += "\r\nLaite: " + android.os.Build.MANUFACTURER + ", " + android.os.Build.MODEL;
		s += "\r\n-------------------------";
		String out ="";
		try {
			// URLEncoder encodes for form data and turns spaces into "+"; literal plus signs are
			// already "%2B", so replacing every "+" afterwards converts only spaces, giving "%20"
			// as a mailto body needs. Example: "API: 19" becomes "API%3A%2019". If encoding
			// throws, the empty string is returned.
			out = URLEncoder.encode(s, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {

		}
		
		return out;
	}

	/**
	 * Error dialog whose title and message are string resource ids kept in the fragment arguments,
	 * so they survive the fragment being recreated after a configuration change.
	 */
	public static class KokkiErrorDialog extends DialogFragment
	{
		public static KokkiErrorDialog newInstance(int title,int body)
		{
			KokkiErrorDialog f = new KokkiErrorDialog();
			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("body",body);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// Both ids are read back from the arguments; a fragment created without newInstance
			// gets 0 for each.
			builder.setMessage(getArguments().getInt("body", 0))
			.setTitle(getArguments().getInt("title", 0))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Empty listener: the button still dismisses the dialog, which is all OK has to
				// do.
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});
			AlertDialog ad = builder.create();
			// getWindow is available right after create, so the transparent background is in place
			// before the dialog is shown.
			ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			return ad;
		}
	}

	public static void showConnectionErrorPopup(FragmentActivity activity)
	{
		DialogFragment newFragment = KokkiErrorDialog.newInstance(R.string.connection_error_title,R.string.connection_error_body);
		// KokkiErrorDialog extends the framework DialogFragment, so the framework fragment manager
		// is used rather than the support one FragmentActivity also offers.
		newFragment.show(activity.getFragmentManager(), "connection_error");
	}
	
	public static void showErrorPopUp(FragmentActivity activity, int titleResourceId, int bodyResourceId)
	{
		DialogFragment newFragment = KokkiErrorDialog.newInstance(titleResourceId,bodyResourceId);
		// Uses the same tag as the connection error popup, so a lookup by that tag finds either
		// kind.
		newFragment.show(activity.getFragmentManager(), "connection_error");	
	}
	
	/**
	 * Reads a text asset line by line and returns it, or null when opening or reading fails.
	 */
	public static String loadAssetTextAsString(Context context, String name) {
		BufferedReader in = null;
		try {
			StringBuilder buf = new StringBuilder();
			InputStream is = context.getAssets().open(name);
			in = new BufferedReader(new InputStreamReader(is));

			String str;
			boolean isFirst = true;
			// readLine drops each line terminator, so lines are re-joined with single '\n'
			// characters: an asset "a\r\nb\n" comes back as "a\nb", without the trailing newline.
			while ((str = in.readLine()) != null) {
				if (isFirst)
					isFirst = false;
				else
					buf.append('\n');
				buf.append(str);
			}
			return buf.toString();
		} catch (IOException e) {
			Log.e(TAG, "Error opening asset " + name);
		} finally {
			// Closing the reader also closes the asset stream it wraps; in is still null if open
			// threw, and then nothing is closed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing asset " + name);
				}
			}
		}

		return null;
	}
	
	public static void setWebViewToLoadingview(Context c,WebView w)
	{
		String loadData = loadAssetTextAsString(c, "html/loadingtemplate.html");
		// Relative links in the template resolve against the html asset folder given as the base
		// URL.
		w.loadDataWithBaseURL("file:///android_asset/html/", loadData, "text/html", "UTF-8", null);
	}
	
	public static AlertDialog kokkiImageDialog(Activity activity,int title,int content,int image,int posText,OnClickListener pos,int negText,OnClickListener neg)
	{
			// Passing 0 and null leaves out the neutral button, since the full overload adds it
			// only for a non-null listener.
			return kokkiImageDialog(activity, title, content, image, posText, pos, negText, neg, 0, null);
	}
	
	public static AlertDialog kokkiImageDialog(Activity activity,int title,int content,int image,int posText,OnClickListener pos,int negText,OnClickListener neg,int neutralText,OnClickListener neutral)
	{
			LayoutInflater inflater = activity.getLayoutInflater();
			// The layout must contain textView1, textView2 and imageView1; their text and image
			// come from the resource ids passed in.
			View v = inflater.inflate(R.layout.kokki_image_dialog, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(v);
			
			TextView title_textView = (TextView) v.findViewById(R.id.textView1);
			title_textView.setText(title);
			
			TextView content_textView = (TextView) v.findViewById(R.id.textView2);
			content_textView.setText(content);

			ImageView image_ImageView = (ImageView) v.findViewById(R.id.imageView1);
			image_ImageView.setImageResource(image);
			
			// -1 marks "no button"; a valid text id with a null listener still gives a button that
			// only dismisses the dialog.
			if(posText != -1)
			{
				builder.setPositiveButton(posText, pos);		
			}
			if(negText != -1)
			{
				builder.setNegativeButton(negText, neg);		
			}
			
			// Unlike the other two buttons, the neutral one is keyed on its listener, not on its
			// text id.
			if(neutral != null)
			{
				builder.setNeutralButton(neutralText, neutral);		
			}
			
			AlertDialog ad = builder.create();
			// A fully transparent window background, so only the inflated layout's own background
			// is visible.
			ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			return ad;
			
	}
	
	//-------------------------------------------------------- Kokkimittarin määrittely
	public static boolean shouldShowTopAds(Activity activity)
	{
		// Reads the first-launch stamp written by showIntroIfNecessaryAndIncerementLaunches; this
		// method never writes it.
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		
		// If date is not set, use 10 seconds after current date, so it wont be immediately enabled on first launch.
		long date_firstLaunch = prefs.getLong(PREFERENCES_RATEAPP_FIRST_LAUNCH, System.currentTimeMillis() + (10*1000));
		long date_current = System.currentTimeMillis();
		
		long diff =  date_current - date_firstLaunch;
		Log.v(TAG, "Date diff ? " + diff);
		// Example: a first launch stamped at T gives true from T + 172,800,000 ms (two days) on;
		// before that, or with no stamp, false.
		if(date_current >= (date_firstLaunch + (DAYS_UNTILL_SHOW_TOP_ADS*24*60*60*1000)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Check if top ads should be shown in the recipe view
	 * @param activity
	 * @return true -> show ads
	 */
	public static boolean shouldShowRecipeViewTopAds(Activity activity)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		
		// If date is not set, set it to current date
		long date_firstLaunch = prefs.getLong(PREFERENCES_RATEAPP_RECIPE_VIEW_ADS_FIRST_LAUNCH, 0);
		// The first call stores the time and returns false; commit writes synchronously, so the
		// next call already sees the stamp.
		if(date_firstLaunch == 0)
		{
			SharedPreferences.Editor editor = prefs.edit();
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(PREFERENCES_RATEAPP_RECIPE_VIEW_ADS_FIRST_LAUNCH, date_firstLaunch);
			editor.commit();
		}
		else
		{
			long date_current = System.currentTimeMillis();
			long diff =  date_current - date_firstLaunch;
			Log.v(TAG, "recipe show top ads Date diff ? " + (diff/1000/60/60/24));
			// Example: stamp at T, a call at T + 1 day returns false, one at T + 2 days or later
			// returns true.
			if(date_current >= (date_firstLaunch + (DAYS_UNTILL_SHOW_TOP_ADS*24*60*60*1000)))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check if we should ask for rating app (kokkimittari)
	 * @param activity Activity
	 * @return true -> call dialog
	 */
	public static boolean shouldShowRateAppPhase1(Activity activity)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		
		// If already asked, never ask again	
		Boolean askedAlready = prefs.getBoolean(PREFERENCES_RATEAPP_ASKED, false);
		// Once the user answered like or dislike, phase 1 stays off for good; the reminder path is
		// checked separately.
		if(askedAlready)
		{
			return false;
		}
		// Get settings
		long date_firstLaunch = prefs.getLong(PREFERENCES_RATEAPP_FIRST_LAUNCH, 0);
		long launch_count = prefs.getLong(PREFERENCES_RATEAPP_LAUNCH_COUNT, 0);

		// If app has started at least given times and given days have passed since first launch
		if(launch_count >= LAUNCHES_UNTIL_PROMPT)
		{
			// A missing stamp reads as 0, which makes the time test pass, so only the launch count
			// gates then. Example: the fourth launch three days after a stamp at T returns true, a
			// fourth launch on day two returns false.
			if(System.currentTimeMillis() >= (date_firstLaunch + (DAYS_UNTIL_PROMPT*24*60*60*1000)))
			{
				return true;
			}
		}
		return false;
		
	}
	// Kokkimittarin oikeasti vapaaehtoinen vaiheen 2 dialogin näyttölogiikka
	/**
	 * Check if we should ask again for rating app (kokkimittari)
	 * @param activity Activity
	 * @return true -> call dialog
	 */
	public static boolean shouldShowRateAppReminder(Activity activity)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		// If we should ask again for reminder
		Boolean askAgain = prefs.getBoolean(PREFERENCES_RATEAPP_ASK_AGAIN, false);
		// Every write in this class that sets this flag true also stores the time, so the 0
		// default for the time is not reached while the flag is true.
		if(askAgain)
		{
			Log.v(TAG, "RateApp - asking again if time passed");
			//ask again if "DAYS_UNTIL_ASK_AGAIN" days have passed
			long date_ask_again = prefs.getLong(PREFERENCES_RATEAPP_ASK_AGAIN_TIME, 0);
			// Example: "later" chosen at T gives true from T + 172,800,000 ms on, until a review
			// choice clears the flag.
			if(System.currentTimeMillis() >= (date_ask_again + (DAYS_UNTIL_ASK_AGAIN*24*60*60*1000)))
			{
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Handle rateapp popup dialog like / dislike
	 * If user likes, the review dialog is shown and a reminder is scheduled
	 * If user doesn't like, the feedback dialog is shown
	 * @param activity Activity
	 * @param liked user likes selected
	 */
	public static void rateAppLikeSelected(Activity activity, boolean liked)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		
		if(liked)
		{
			// show() does not block, so the flags below are committed before the user can press a
			// button; the review and no buttons then clear ask-again, overriding the true written
			// here.
			showRateDialogPositive(activity,false);
			
			// Don't ask phase 1 again, remind later instead
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PREFERENCES_RATEAPP_ASKED, true);
			// Starts the reminder clock now; the "later" button of the positive dialog leaves this
			// in place, so shouldShowRateAppReminder turns true after DAYS_UNTIL_ASK_AGAIN days.
			editor.putBoolean(PREFERENCES_RATEAPP_ASK_AGAIN, true);
			editor.putLong(PREFERENCES_RATEAPP_ASK_AGAIN_TIME, System.currentTimeMillis());
			editor.commit();
		}
		else
		{
			showRateDialogNegative(activity);
			
			// A dislike only marks phase 1 as done and schedules no reminder.
			prefs.edit().putBoolean(PREFERENCES_RATEAPP_ASKED,true).commit();
		}
		
	}
	
	
	
	/**
	 * User wish to be asked later
	 * @param activity used activity
	 */
	public static void rateAppLaterSelected(Activity activity)
	{
		// Does not set PREFERENCES_RATEAPP_ASKED, so phase 1 can still return true on a later
		// check besides the reminder.
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCES_RATEAPP_ASK_AGAIN, true);
		editor.putLong(PREFERENCES_RATEAPP_ASK_AGAIN_TIME, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * User make decision to review/rate app at store
	 * @param activity used activity
	 * @param review Write a review
	 */
	public static void rateAppReviewSelected(Activity activity,boolean review)
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		
		if(review)
		{
			prefs.edit().putBoolean(PREFERENCES_RATEAPP_REVIEWED,true).commit();
			openStoreRateApp(activity);
		}
		// Runs whether or not the user chose to review, so either choice ends the reminder.
		prefs.edit().putBoolean(PREFERENCES_RATEAPP_ASK_AGAIN,false).commit();
		
	}

	/**
	 * Shows introduction popup on first launch for users with legacy settings
	 * and add launches count +1
	 * @param activity Activity where this is called
	 */
	public static void showIntroIfNecessaryAndIncerementLaunches(MainActivity activity)
	{
		
		// Name of an older shared preferences file, read below to find users who already had
		// stored data.
		final String legacyPreferences = "melteto";
		
			SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			// Every call counts one launch; nothing is stored until the commit at the end.
			long launch_count = prefs.getLong(PREFERENCES_RATEAPP_LAUNCH_COUNT, 0) + 1;
			editor.putLong(PREFERENCES_RATEAPP_LAUNCH_COUNT, launch_count);
			
			// If date is not set, this is the first launch
			long date_firstLaunch = prefs.getLong(PREFERENCES_RATEAPP_FIRST_LAUNCH, 0);
			if(date_firstLaunch == 0)
			{
				date_firstLaunch = System.currentTimeMillis();
				// Only on this first launch are the search defaults applied and the image size
				// setting tied to isTablet, which reads the flag from initKokkiUtils, so that must
				// have run first.
				editor.putLong(PREFERENCES_RATEAPP_FIRST_LAUNCH, date_firstLaunch);
				
				//Halutaan että kuvahaut on oletuksena aina isot tableteilla
				// Default settings for search
				PreferenceManager.setDefaultValues(activity, R.xml.searchsettings ,true);
				//Set default setting how big search images are shown
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ss_hqimages", isTablet()).commit();
				
				// Check legacy settings to show intro to existing users
				{
					// The shopping list is checked first, so when both legacy values exist the
					// shopping-list variant of the intro wins; a value of two characters or fewer
					// counts as absent.
					SharedPreferences legacysettings = activity.getSharedPreferences(legacyPreferences,Context.MODE_PRIVATE);
					String legacyshoppingList = legacysettings.getString("shoppinglist", "");
					String legacyapiKey = legacysettings.getString("apikey", "");
					if(legacyshoppingList.length() > 2)
					{
						// Closes the navigation menu before the intro dialog so the dialog is not
						// shown over an open menu.
						activity.closeNavigationMenu();
						// Existing user with a shopping list
						AlertDialog d = kokkiImageDialog(activity, R.string.rateapp_intro_title, R.string.rateapp_intro_content_shoppinglist, R.drawable.intro, R.string.rateapp_intro_close,null, -1, null);
						d.show();
						
					}
					else if(legacyapiKey.length() > 2)
					{
						activity.closeNavigationMenu();
						AlertDialog d = kokkiImageDialog(activity, R.string.rateapp_intro_title, R.string.rateapp_intro_content, R.drawable.intro, R.string.rateapp_intro_close,null, -1, null);
						d.show();
					}
				}
				
				
			}
			// A single commit writes the count and the date together. Returning
			// before this line would lose both.
			editor.commit();
	}
	
	public static void checkAdBlocker(Activity activity)
	{
		// Find out if user is blocking ads
		// (used for GA). This method doesn't care
		// about user using proxies etc and looks only file /etc/hosts
		boolean isUserBlockingAds = isUserBlockingAds();
		
		// Report GA
		if(isUserBlockingAds)
		{
			Tracker t = getGATracker(activity);
			// Sends one analytics event for each call that finds blocking, so repeated calls
			// report it repeatedly.
			t.send(new HitBuilders.EventBuilder().setCategory("utils").setAction("user-blocking-ads").setLabel("").build());
		}
	}
	
	/**
	 * Scans the hosts file line by line for a fixed marker text and stops at the first line that
	 * contains it.
	 */
	public static boolean isUserBlockingAds()
	{
		// Stays false when the file is missing, unreadable or lacks the marker, since every
		// exception is swallowed below.
		boolean isBlocking = false;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
	        while ((line = in.readLine()) != null) {
	            if (line.contains("madsone")) {
	                isBlocking = true;
	                break;
	            }
	        }
		}
		catch(Exception e)
		{}
		finally
		{
			if(in != null)
			{
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		
		return isBlocking;
	}
	
	/**
	 * The same intro dialog as the api-key case in showIntroIfNecessaryAndIncerementLaunches, for
	 * showing on demand.
	 */
	protected static void showIntroDialog(Activity activity) {
		AlertDialog d = kokkiImageDialog(activity, R.string.rateapp_intro_title, R.string.rateapp_intro_content, R.drawable.intro, R.string.rateapp_intro_close,
				null, -1, null);
		d.show();
	}
	
	/**
	 * secondchance only picks the title; the buttons and their effects stay the same.
	 */
	public static void showRateDialogPositive(final Activity activity,boolean secondchance){
		OnClickListener pos,neg,neutral;
		
		// Review: marks the app reviewed, opens the store, ends reminders and logs the choice.
		pos = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
				prefs.edit().putBoolean(PREFERENCES_RATEAPP_REVIEWED,true).commit();
				openStoreRateApp(activity);
				prefs.edit().putBoolean(PREFERENCES_RATEAPP_ASK_AGAIN,false).commit();
				
				Tracker t = getGATracker(activity);
				HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
				b.setCategory(activity.getString(R.string.ga_category_feedback)).setAction(activity.getString(R.string.ga_action_review_yes));
				t.send(b.build());
			}
		};
		// Declines for good: clears ask-again so shouldShowRateAppReminder stays false, then logs.
		neg = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
				prefs.edit().putBoolean(PREFERENCES_RATEAPP_ASK_AGAIN,false).commit();
				
				Tracker t = getGATracker(activity);
				HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
				b.setCategory(activity.getString(R.string.ga_category_feedback)).setAction(activity.getString(R.string.ga_action_review_no));
				t.send(b.build());
				
			}
		};
		// Only logs; the ask-again flag and time written by the caller stay, so the reminder can
		// come back later.
		neutral = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Tracker t = getGATracker(activity);
				HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
				b.setCategory(activity.getString(R.string.ga_category_feedback)).setAction(activity.getString(R.string.ga_action_review_later));
				t.send(b.build());
			}
		};
		AlertDialog d = kokkiImageDialog(activity, secondchance ? R.string.rateapp_phase1_title : R.string.rateapp_positive_title, R.string.rateapp_positive_content, R.drawable.melteto_rateapp_positive, R.string.rateapp_positive_positive,
				pos, R.string.rateapp_positive_negative, neg, R.string.rateapp_positive_later, neutral);
		d.show();
	}
	
	public static void showRateDialogNegative(final Activity activity){
		OnClickListener pos,neg;
		
		pos = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The positive button opens the feedback mail; the negative one only dismisses.
				openFeedbackEmail(activity);
			}
		};
		neg = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// No actions
			}
		};
		AlertDialog d = kokkiImageDialog(activity, R.string.rateapp_negative_title, R.string.rateapp_negative_content, R.drawable.melteto_rateapp_negative, R.string.rateapp_negative_positive,
				pos, R.string.rateapp_negative_negative, neg);
		d.show();
	}
	
	public static void openFeedbackEmail(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The body is the already URL-encoded device specs, so it goes into the URI unchanged.
		Uri data = Uri.parse("mailto:palaute@mail.example?subject=Melteto%20Android%20Palaute&body=" + getAppDeviceSpecs(activity));
		intent.setData(data);
		try {
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// Falls back to the site's feedback section when no app handles the mail link.
			openMeltetoWebsiteUrl(activity, "/tietoa#feedback");
		}
	}
	
	public static void openStoreRateApp(Context c){
		
		try {
		    // Tries the store app's own scheme first; the web store page is the fallback, and a
		    // failure there is not caught.
		    c.startActivity(new Intent(Intent.ACTION_VIEW, 
		        Uri.parse("market://details?id=melteto.net")));
		} catch (android.content.ActivityNotFoundException anfe) {
		    c.startActivity(new Intent(Intent.ACTION_VIEW, 
		        Uri.parse("http://play.google.com/store/apps/details?id=melteto.net")));
		}
	}
	
	//-------------------------------------------------------- Kokkimittarin määrittely loppuu
}
