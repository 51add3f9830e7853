/*
 * Shows the app's home screen as a local HTML page in a WebView. The page is filled in with
 * today's recommended recipes fetched from a remote API. On first display it fetches the latest
 * client version. If the installed version code is lower, it shows an update panel, then fetches
 * the daily recommendations. Outside beta builds, every completed or failed version callback made
 * while attached goes on to that fetch. The recommendations are put into template placeholders of
 * a bundled asset and loaded with an asset base URL. Link clicks in the page carry "%%" tokens,
 * which the custom WebViewClient turns into app navigation, analytics events or external browser
 * intents instead of page loads.
 */
package melteto.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Holds the page built by setTodayJSONData, loadFailsafeFrontpage or loadErrorFrontpage;
     * recreated on every onCreateView.
     */
    public WebView webView;

    /**
     * Handle of the latest in-flight API request; each new request overwrites it, and some
     * callbacks reset it to null once they finish.
     */
    private RequestHandle requestHandle;

    private static final String TAG = "HomeFragment";
    /**
     * Bundle key under which the last generated page HTML is saved, so a recreated view can reload
     * it without going back to the network.
     */
    static final String STATE_HTML_DATA = "recipeHtmlData";
    /**
     * Fully substituted HTML last loaded into the WebView; null until the first page is built,
     * which makes onCreateView start a network fetch.
     */
    private String mHtmlData = null;

    /**
     * Recipes of the current page keyed by tag ("main", "quick", "sweet", "vegetarian"); the same
     * keys come back in "%%todaysrecipe-<tag>" links.
     */
    Map<String, Recipe> recipes = null;
    /**
     * Time in milliseconds of the last request start; the negative start value keeps onResume from
     * refreshing before any request has been made.
     */
    private long lastUpdated = -100;
    /**
     * Mirrors the update panel's visibility; it only changes when the panel view exists, see
     * setUpdatePanelVisible.
     */
    private boolean needsUpdate = false;
    /**
     * Installed versionName, filled once the version check succeeds; stays empty if the panel is
     * clicked before that.
     */
    private String appVersion = "";

    /**
     * Inflates the layout, wires up the update panel and the WebView link handler, then either
     * reloads cached HTML or starts the version-check/recipe fetch chain.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        // Home screen is based on web content, load the web view.
        webView = (WebView) v.findViewById(R.id.webview);
        // JavaScript is enabled because the bundled pages may rely on it for interaction.
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Panel lookup must come before any setUpdatePanelVisible call; otherwise the null guard
        // there silently drops the visibility change.
        updateAppPanel = v.findViewById(R.id.update_app_panel);
        // Reset on every view creation; a later asynchronous version check may turn it back on.
        needsUpdate = false;

        updateAppPanel.setClickable(true);
        updateAppPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = KokkiUtils.getGATracker(getActivity());
                HitBuilders.EventBuilder builder =
                        new HitBuilders.EventBuilder();
                // Custom dimension 1 carries the installed versionName, so the event records which
                // version the user updated from.
                builder.setCategory(getString(R.string.ga_category_update))
                        .setAction(getString(R.string.ga_action_update_clicked))
                        .setCustomDimension(1, appVersion);
                t.send(builder.build());
                KokkiUtils.openStoreRateApp(getActivity());
            }
        });

        // Kept across view recreations of the same fragment instance, so links in reloaded cached
        // HTML can still resolve to recipe objects.
        if (recipes == null)
            recipes = new HashMap<>();
        // A saved page wins over nothing, but a non-null mHtmlData kept in this instance is
        // already enough to skip the network.
        if (savedInstanceState != null) {
            String data = savedInstanceState.getString(STATE_HTML_DATA);
            if (data != null)
                mHtmlData = data;
        }

        // The asset base URL lets relative image, style and script references in the generated
        // HTML resolve to files under assets/html.
        if (mHtmlData != null) {
            webView.loadDataWithBaseURL("file:///android_asset/html/", mHtmlData, "text/html", "UTF-8", null);
        } else
            getShouldUpdate();

        // Set after getShouldUpdate has started; that is fine because responses arrive
        // asynchronously, after this method returns.
        webView.setWebViewClient(new WebViewClient() {

            // Branches are tested in order with contains, so app tokens win even inside http(s)
            // URLs, and the generic http/https branches must stay last. Returning true stops the
            // WebView from navigating.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // handle clicks from the webpage content.
                if (url.contains("%%todaysrecipe-")) {
                    if (recipes != null) {
                        // Takes everything after the token as the map key, e.g.
                        // "…%%todaysrecipe-quick" gives "quick". An unknown key opens nothing but
                        // still consumes the click.
                        final String key = url.substring(url.indexOf("%%todaysrecipe-") + "%%todaysrecipe-".length());

                        Log.v(TAG, "CLICKED : " + key);
                        Recipe recipe = recipes.get(key);
                        if (recipe != null) {
                            Intent intent = new Intent(getActivity(), RecipeViewActivity.class);
                            intent.putExtra("Recipe", recipe);
                            startActivity(intent);
                        }
                        return true;
                    }
                } else if (url.contains("%%search")) {
                    // For "…%%search?freeText=pasta%20salad", pos lands on "freeText". The
                    // following indexOf finds its "=", and the decoded rest is "pasta salad". If
                    // there is no freeText parameter, the click is consumed without searching.
                    int pos = url.indexOf("freeText=");
                    if (pos != -1) {
                        pos = url.indexOf("=", pos);

                        String searchWord = "";
                        try {
                            // On a decoding exception the word stays empty and the search screen
                            // still opens.
                            searchWord = URLDecoder.decode(url.substring(pos + 1), "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }
                        // The search term is handed over through the activity's private
                        // preferences, which the search screen is expected to read after the
                        // switch below.
                        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                        prefs.edit().putString("kokkihakusana", searchWord).apply();
                        // The cast assumes the host activity is MainActivity; the same holds for
                        // the other navigation branches.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.changeViewToFragment(MainActivity.MeltetoFragment.FRAGMENT_SEARCH);
                    }

                    return true;
                } else if (url.contains("%%clipboard")) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.selectFragment(MainActivity.MeltetoFragment.FRAGMENT_CLIPBOARD);
                    return true;
                } else if (url.contains("%%shopplinglist")) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.selectFragment(MainActivity.MeltetoFragment.FRAGMENT_SHOPPINGLIST);
                    return true;
                } else if (url.contains("%%info")) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.changeViewToFragment(MainActivity.MeltetoFragment.FRAGMENT_INFO);
                    return true;
                } else if (url.contains("%%feedback")) {
                    KokkiUtils.openFeedbackEmail(getActivity());
                    return true;
                } else if (url.contains("%%webpage")) {
                    KokkiUtils.openMeltetoWebsiteUrl(getActivity(), null);
                    return true;
                } else if (url.contains("%%ownpages")) {
                    // open user's custom page for recipes.
                    DataEngine engine = DataEngine.getInstance();
                    // The personal page path is built from the logged-in username; without a login
                    // only an error popup is shown.
                    if (engine.isLoggedIn()) {
                        String userurl = "/kayttajat/" + engine.getUsername() + "/";
                        KokkiUtils.openMeltetoWebsiteUrl(getActivity(), userurl);
                    } else {
                        KokkiUtils.showErrorPopUp(getActivity(), R.string.error_notlogged_title,
                                R.string.error_notlogged_body);
                    }
                    return true;
                } else if (url.contains("%%rateapp-liked-no")) {
                    KokkiUtils.rateAppLikeSelected(getActivity(), false);
                    getTodaysRecipe();

                    Tracker t = KokkiUtils.getGATracker(getActivity());
                    HitBuilders.EventBuilder builder =
                            new HitBuilders.EventBuilder();
                    builder.setCategory(getString(R.string.ga_category_feedback))
                            .setAction(getString(R.string.ga_action_liked_no));
                    t.send(builder.build());
                    return true;
                } else if (url.contains("%%rateapp-liked-yes")) {

                    KokkiUtils.rateAppLikeSelected(getActivity(), true);
                    getTodaysRecipe();

                    Tracker t = KokkiUtils.getGATracker(getActivity());
                    HitBuilders.EventBuilder builder =
                            new HitBuilders.EventBuilder();
                    builder.setCategory(getString(R.string.ga_category_feedback))
                            .setAction(getString(R.string.ga_action_liked_yes));
                    t.send(builder.build());
                    return true;
                } else if (url.contains("%%rateapp-review-yes")) {
                    KokkiUtils.rateAppReviewSelected(getActivity(), true);
                    getTodaysRecipe();

                    Tracker t = KokkiUtils.getGATracker(getActivity());
                    HitBuilders.EventBuilder builder =
                            new HitBuilders.EventBuilder();
                    builder.setCategory(getString(R.string.ga_category_feedback))
                            .setAction(getString(R.string.ga_action_review_yes_reminded));
                    t.send(builder.build());
                    return true;
                } else if (url.contains("%%rateapp-review-no")) {
                    KokkiUtils.rateAppReviewSelected(getActivity(), false);
                    getTodaysRecipe();

                    Tracker t = KokkiUtils.getGATracker(getActivity());
                    HitBuilders.EventBuilder builder =
                            new HitBuilders.EventBuilder();
                    builder.setCategory(getString(R.string.ga_category_feedback))
                            .setAction(getString(R.string.ga_action_review_no_reminded));
                    t.send(builder.build());
                    return true;
                } else if (url.contains("%%retryconnection")) {
                    getTodaysRecipe();
                    return true;
                } else if (url.contains("%%rateapp-review-later")) {
                    KokkiUtils.rateAppLaterSelected(getActivity());

                    Tracker t = KokkiUtils.getGATracker(getActivity());
                    HitBuilders.EventBuilder builder =
                            new HitBuilders.EventBuilder();
                    builder.setCategory(getString(R.string.ga_category_feedback))
                            .setAction(getString(R.string.ga_action_review_no_reminded));
                    t.send(builder.build());

                    getTodaysRecipe();
                    return true;
                } else if (url.contains("http://")) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url.contains("https://")) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Unmatched URLs, including a "%%todaysrecipe-" link while recipes is null, fall
                // back to the WebView's default handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Applies the current flag to the freshly inflated panel; a response arriving later
        // overrides it.
        setUpdatePanelVisible(needsUpdate);

        return v;
    }

    private View updateAppPanel;

    /**
     * Updates the flag and panel together, and only while the panel exists. INVISIBLE still
     * reserves the panel's layout space.
     */
    private void setUpdatePanelVisible(boolean val) {
        if (updateAppPanel != null) {
            needsUpdate = val;
            updateAppPanel.setVisibility(needsUpdate ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the generated page so that the next onCreateView can reload it directly; a null
        // value leads to a fresh fetch instead.
        savedInstanceState.putString(STATE_HTML_DATA, mHtmlData);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = KokkiUtils.getGATracker(getActivity());
        t.setScreenName("Home");
        t.send(new HitBuilders.AppViewBuilder().build());

        // update the page if its too old (15 min)
        if (lastUpdated > 0 && System.currentTimeMillis() >= lastUpdated + 900000L) {
            // Refreshes only after a request has started at least once and 900000 ms (15 minutes)
            // have passed since then. For example, a request at t=0 refreshes on a resume at
            // t=900000 or later.
            getShouldUpdate();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Destroying Home fragment");
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity; it is told the home section is now attached.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_HOME);
    }

    /**
     * Starts the chain: version check first (skipped in beta builds), then today's recipes.
     */
    private void getShouldUpdate() {
        if (KokkiUtils.isBeta()) {
            getTodaysRecipe();
        } else {
            final DataEngine engine = DataEngine.getInstance();
            // Login headers are cleared before the request goes out; getTodaysRecipe does the
            // same.
            engine.clearLoginHeaders();

            // Stamped when the request starts, not when it completes, so the 15-minute refresh
            // counts from the request.
            lastUpdated = System.currentTimeMillis();

            // Shows a loading page while the version request runs; beta builds skip this and keep
            // the current WebView content until the recipe page arrives.
            KokkiUtils.setWebViewToLoadingview(getActivity(), webView);

            requestHandle = engine.get("clientversions", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                    Log.v(TAG, "getShouldUpdate success");
                    if (getActivity() != null) {
                        try {
                            // The "android" field must hold an integer string comparable with the
                            // installed versionCode.
                            String version = response.getString("android");

                            PackageInfo pInfo;
                            try {
                                pInfo = getActivity().getPackageManager().getPackageInfo(
                                        getActivity().getPackageName(), 0);

                                appVersion = pInfo.versionName;
                                int current = pInfo.versionCode;
                                int target = Integer.parseInt(version);
                                // For example, installed 12 and API 13 shows the panel. An equal
                                // or higher installed version leaves the panel unchanged.
                                if (current < target) {
                                    Log.v(TAG, "Installed version: " + current + " is smaller than in API: " + target + " --> Show update dialog");
                                    setUpdatePanelVisible(true);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                setUpdatePanelVisible(false);
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            setUpdatePanelVisible(false);
                            e.printStackTrace();
                        }

                        // Only reached while attached; a response after detach ends the chain
                        // here.
                        getTodaysRecipe();
                    }

                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
                    requestHandle = null;
                    Log.v(TAG, "getShouldUpdate GOT WRONG onSuccess RESPONSE!");
                    setUpdatePanelVisible(false);
                    getTodaysRecipe();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.v(TAG, "getShouldUpdate JSONObject FAILED STATUS CODE " + statusCode);
                    if (requestHandle != null) {
                        requestHandle = null;
                    }

                    setUpdatePanelVisible(false);
                    getTodaysRecipe();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.v(TAG, "getShouldUpdate FAILED STATUS CODE " + statusCode);
                    if (requestHandle != null) {
                        requestHandle = null;
                    }

                    setUpdatePanelVisible(false);
                    getTodaysRecipe();
                }
            });
        }
    }

    /**
     * Fetches the daily recommendations and turns them into the home page, the failsafe page or
     * the error page.
     */
    private void getTodaysRecipe() {
        final DataEngine engine = DataEngine.getInstance();
        engine.clearLoginHeaders();

        // Also stamped here, so in beta builds the refresh timer still starts.
        lastUpdated = System.currentTimeMillis();

        requestHandle = engine.get("dailyreciperecommendations", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                if (getActivity() != null) {
                    requestHandle = null;
                    Log.v(TAG, "getTodaysRecipe success JSONObject");
                    try {
                        // An object response is read as a map whose "0" entry is today's set; an
                        // array response uses element 0.
                        JSONObject today = response.getJSONObject("0");
                        setTodayJSONData(today);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadFailsafeFrontpage();
                    }
                }
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONArray response) {
                if (getActivity() != null) {
                    Log.v(TAG, "getTodaysRecipe success JSONArray");
                    try {
                        JSONObject today = response.getJSONObject(0);
                        setTodayJSONData(today);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loadFailsafeFrontpage();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() != null) {
                    Log.v(TAG, "doSearch JSONObject FAILED STATUS CODE " + statusCode);
                    if (requestHandle != null) {
                        requestHandle = null;
                    }
                    loadErrorFrontpage(statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (getActivity() != null) {
                    Log.v(TAG, "doSearch FAILED STATUS CODE " + statusCode);
                    if (requestHandle != null) {
                        requestHandle = null;
                    }
                    loadErrorFrontpage(statusCode);
                }
            }
        });
    }

    /**
     * Loads the template, then substitutes the image and name of each of the four tagged recipes.
     * It then adds an optional rate-app block and final markers, and loads the result.
     */
    void setTodayJSONData(JSONObject today) {
        // Open asset, so image can be replaced.
        boolean hadError = false;

        try {
            // Starts from a fresh template each time, so placeholders replaced on a previous load
            // are available again.
            mHtmlData = KokkiUtils.loadAssetTextAsString(getActivity(), "html/frontpage.html");

            // The loop index maps to the four tags in order: 0 main, 1 quick, 2 sweet, 3
            // vegetarian.
            for (int i = 0; i < 4; i++) {
                String recipetag = "";
                switch (i) {
                    case 0:
                        recipetag = "main";
                        break;
                    case 1:
                        recipetag = "quick";
                        break;
                    case 2:
                        recipetag = "sweet";
                        break;
                    case 3:
                        recipetag = "vegetarian";
                        break;
                }

                // getJSONObject throws JSONException for a missing or non-object key. A missing
                // tag therefore aborts the loop and shows the failsafe page, even if earlier tags
                // already succeeded.
                JSONObject tagjson = today.getJSONObject(recipetag);
                if (tagjson != null) {

                    Log.v(TAG, "got recipe for tag" + recipetag + "!");

                    JSONObject jsonRecipe = tagjson.getJSONObject("recipe");

                    Recipe recipe = Recipe.RecipeFromJSON(jsonRecipe);

                    if (recipe != null) {
                        // The author name is filled from the wrapper's "author.username" only when
                        // the recipe JSON lacks one; any failure here is ignored and the recipe is
                        // still used.
                        if (recipe.authorName == null) {
                            try {
                                JSONObject jsonAuthorInfo = tagjson.getJSONObject("author");
                                if (jsonAuthorInfo != null) {
                                    recipe.authorName = jsonAuthorInfo.getString("username");
                                }
                            } catch (JSONException e) { }
                        }

                        Log.v(TAG, "Found recipe: " + recipe.name);
                        // Overwrites the previous recipe with the same tag; entries from older
                        // loads are never removed.
                        recipes.put(recipetag, recipe);

                        // Values are HTML-encoded because they go straight into the markup, e.g. a
                        // name with "&" becomes "&amp;".
                        mHtmlData = mHtmlData.replace("%todayrecipeimg-" + recipetag + "%", TextUtils.htmlEncode(recipe.imageLarge));
                        mHtmlData = mHtmlData.replace("%todaysrecipename-" + recipetag + "%", TextUtils.htmlEncode(recipe.name));
                    } else {
                        Log.v(TAG, "recipe json fault");
                    }
                } else {
                    Log.v(TAG, "recipetag: " + recipetag + " - JSON fault!");
                }
            }

        } catch (JSONException e) {
            Log.v(TAG, "JSONException error");
            e.printStackTrace();
            hadError = true;
        }

        // On a JSON error, the partly substituted template is discarded in favour of the failsafe
        // page.
        if (hadError) {
            loadFailsafeFrontpage();
        } else {
            // check if user should be asked of app review
            if (KokkiUtils.shouldShowRateAppPhase1(getActivity())) {
                // The first rate-app prompt takes precedence over the reminder; at most one is
                // inserted into the placeholder comment.
                String reviewHtml = KokkiUtils.loadAssetTextAsString(getActivity(), "html/rateappphase1.html");
                mHtmlData = mHtmlData.replace("<!--  %rateapp_content% -->", reviewHtml);
            } else if (KokkiUtils.shouldShowRateAppReminder(getActivity())) {
                String reviewHtml = KokkiUtils.loadAssetTextAsString(getActivity(), "html/rateapppositive.html");
                mHtmlData = mHtmlData.replace("<!--  %rateapp_content% -->", reviewHtml);
            }


            // Beta and ad markers are resolved last, after all content has been inserted.
            mHtmlData = finishUpHTML(mHtmlData);

            webView.loadDataWithBaseURL("file:///android_asset/html/", mHtmlData, "text/html", "UTF-8", null);
        }
    }

    /**
     * Resolves build and preference dependent markers that every page variant shares.
     */
    String finishUpHTML(String html) {
        if (KokkiUtils.isBeta()) {
            // Removing both markers uncomments the beta-only section that they enclose.
            html = html.replace("<!-- %beta%", "");
            html = html.replace("%beta% -->", "");
        }

        if (!KokkiUtils.shouldShowTopAds(getActivity())) {
            Log.v(TAG, "Disabling top ads!");

            // Turning the markers into "<!--" and "-->" comments out the block between them,
            // hiding the top promotion area.
            html = html.replace("<!--  %disable-front-apps_1% -->", "<!--");
            html = html.replace("<!--  %disable-front-apps_2% -->", "-->");
        }

        return html;
    }

    /**
     * Shows the front page without today's recipes, used when the recommendation data cannot be
     * parsed.
     */
    void loadFailsafeFrontpage() {
        if (getActivity() != null) {
            mHtmlData = KokkiUtils.loadAssetTextAsString(getActivity(), "html/frontpage.html");
            // The rate-app placeholder is removed so that no prompt appears on this page.
            mHtmlData = mHtmlData.replace("<!--  %rateapp_content% -->", "");
            // Comments out the section between the two markers, the same way finishUpHTML hides
            // the top area.
            mHtmlData = mHtmlData.replace("<!-- %disable_todays_recipe_1% -->", "<!--");
            mHtmlData = mHtmlData.replace("<!-- %disable_todays_recipe_2% -->", "-->");
            mHtmlData = finishUpHTML(mHtmlData);
            webView.loadDataWithBaseURL("file:///android_asset/html/", mHtmlData, "text/html", "UTF-8", null);
        }
    }

    void loadErrorRetryFrontpage() {

    }

    /**
     * Loads the bundled retry page in place of the front page; mHtmlData then holds this page, so
     * it is what a view recreation restores.
     */
    void loadErrorFrontpage(final int statusCode) {
        mHtmlData = KokkiUtils.loadAssetTextAsString(getActivity(), "html/error-page-retry.html");
        mHtmlData = finishUpHTML(mHtmlData);
        webView.loadDataWithBaseURL("file:///android_asset/html/", mHtmlData, "text/html", "UTF-8", null);
    }
}
