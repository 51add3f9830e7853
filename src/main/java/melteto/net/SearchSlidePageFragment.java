/*
 * Shows one page of recipe search results as a grid of cells, each with an image, a name and like
 * and comment counts. onCreateView picks a layout by screen size and orientation, collects the
 * first getAmountOfCells() cells in cellViewIds order, and wires each image tap to itemClicked,
 * which hands the recipe at that cell's index to a weakly held listener. Recipes and the image
 * fetcher arrive through setRecipesData, either before or after the view exists; loadRecipesData
 * draws them only while views exist, and onCreateView calls it so data set early is still drawn. A
 * progress circle stays up until recipes are non-null, and the hideProgressCircle flag carries
 * that choice into a newly inflated view.
 */
package melteto.net;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.droidparts.net.image.ImageFetcher;

public class SearchSlidePageFragment extends Fragment {

    /**
     * Called when a cell image is tapped; the fragment holds the listener weakly, so it does not
     * keep the listener's owner alive.
     */
    public interface SearchSlidePageFragmentListener {
	public void showRecipe(Recipe recipe);
    }

    public enum ImageFetchStatus {
	IDLE, FETCHING, DONE, FAILED
    }

    private static final String STATE_RECIPES = "search_recipes";

    /**
     * Set by setListener; itemClicked reads it through get() and does nothing once the listener
     * has been collected.
     */
    private WeakReference<SearchSlidePageFragmentListener> listener;
    private int pageIndex;
    private static final String TAG = "SearchSlidePageFragment";

    /**
     * Recipe i is drawn in cell i; null means no data yet, which keeps the progress circle
     * visible.
     */
    private ArrayList<Recipe> recipes = null;
    /**
     * These five lists run in parallel, one entry per cell in cellViewIds order; they are built in
     * onCreateView and nulled in onDestroyView, and a null imageViews tells loadRecipesData there
     * is no view to fill.
     */
    private ArrayList<RelativeLayout> layoutViews = null;
    private ArrayList<ImageView> imageViews = null;
    private ArrayList<TextView> textViews = null;
    private ArrayList<TextView> likedViews = null;
    private ArrayList<TextView> commentedViews = null;

    private ProgressBar progressCircle = null;

    /**
     * Remembers that the circle was hidden, so a newly inflated view starts with it hidden.
     */
    private boolean hideProgressCircle = false;

    private ImageFetcher imageFetcher;

    /**
     * Only the first getAmountOfCells() ids are looked up; on a phone that is 6, so cell7 to
     * cell12 are never touched.
     */
    private final int[] cellViewIds = { R.id.cell1, R.id.cell2, R.id.cell3,
	    R.id.cell4, R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8,
	    R.id.cell9, R.id.cell10, R.id.cell11, R.id.cell12 };

    @Override
    public View onCreateView(final LayoutInflater inflater,
	    final ViewGroup container, final Bundle savedInstanceState) {

	ViewGroup rootView;

	// Small screen is checked before tablet, so a device that is both gets the small layout; each
	// branch must match the count from getAmountOfCells.
	if (KokkiUtils.isSmallScreen()) {
	    rootView = (ViewGroup) inflater.inflate(
		    R.layout.searchslidepage_fragment2_small, container, false);
	} else if (KokkiUtils.isTablet()) {
	    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		rootView = (ViewGroup) inflater.inflate(
			R.layout.searchslidepage_fragment2_tablet_landscape,
			container, false);
	    } else {
		rootView = (ViewGroup) inflater.inflate(
			R.layout.searchslidepage_fragment2_tablet, container,
			false);
	    }

	} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

	    rootView = (ViewGroup) inflater.inflate(
		    R.layout.searchslidepage_fragment2_landscape, container,
		    false);
	} else {
	    rootView = (ViewGroup) inflater.inflate(
		    R.layout.searchslidepage_fragment2, container, false);
	}

	int amountOfCells = getAmountOfCells();

	Log.v(TAG, "Initing Search SLIDE PAGE, with bundleState "
		+ (savedInstanceState != null));

	layoutViews = new ArrayList<RelativeLayout>();
	imageViews = new ArrayList<ImageView>();
	textViews = new ArrayList<TextView>();
	likedViews = new ArrayList<TextView>();
	commentedViews = new ArrayList<TextView>();

	progressCircle = (ProgressBar) rootView.findViewById(R.id.progressCircle);

	if (hideProgressCircle) {
	    progressCircle.setVisibility(View.INVISIBLE);
	}

	for (int i = 0; i < amountOfCells; ++i) {

	    RelativeLayout layout = (RelativeLayout) rootView
		    .findViewById(cellViewIds[i]);

	    ImageView image = (ImageView) layout.findViewById(R.id.cellimage);
	    TextView text = (TextView) layout.findViewById(R.id.celllabel);
	    TextView liked = (TextView) layout.findViewById(R.id.countliked);
	    TextView commented = (TextView) layout
		    .findViewById(R.id.countcommented);

	    layoutViews.add(layout);
	    imageViews.add(image);
	    textViews.add(text);
	    likedViews.add(liked);
	    commentedViews.add(commented);

	    // The tag carries the cell index, so tapping the third image calls itemClicked(2).
	    image.setTag(Integer.valueOf(i));
	    image.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    itemClicked((Integer) v.getTag());
		}
	    });

	}

	loadRecipesData();

	return rootView;

    }

    /**
     * Cells in a page; SearchFragment asks for as many recipes a page.
     */
    static int getAmountOfCells() {
	int amountOfCells;

	// This count must match the layout inflated in onCreateView. Small screens get 4 cells,
	// tablets 12 and other devices 6; the cells are taken in cellViewIds order.
	if (KokkiUtils.isSmallScreen()) {
	    amountOfCells = 4;
	} else if (KokkiUtils.isTablet()) {
	    amountOfCells = 12;
	} else {
	    amountOfCells = 6;
	}
	return amountOfCells;
    }

    @Override
    public void onDestroyView() {
	super.onDestroyView();

	Log.v(TAG, "Destroying view");

	// With the lists null, later setRecipesData calls skip all view work; recipes and the fetcher
	// are dropped too, so data must be set again for the next view.
	layoutViews = null;
	imageViews = null;
	textViews = null;
	likedViews = null;
	commentedViews = null;

	imageFetcher = null;
	recipes = null;

	progressCircle = null;

    }

    private void itemClicked(int index) {
	Log.v(TAG, "itemClicked " + index);
	// A tap before any recipes arrive does nothing.
	if (recipes != null) {
	    if (recipes.get(index) != null) {

		SearchSlidePageFragmentListener mylistener = listener.get();
		if (mylistener != null) {
		    mylistener.showRecipe(recipes.get(index));
		}
	    }
	}
    }

    /**
     * Saves nothing, so after recreation the page shows only what setRecipesData supplies again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public void setListener(SearchSlidePageFragmentListener listener) {
	this.listener = new WeakReference<SearchSlidePageFragmentListener>(
		listener);
    }

    public void setPage(int pageIndex) {
	this.pageIndex = pageIndex;
    }

    public int getPage() {
	return pageIndex;
    }

    public void setRecipesData(ArrayList<Recipe> recipes,
	    ImageFetcher imageFetcher) {

	this.recipes = recipes;
	this.imageFetcher = imageFetcher;

	// If recipes is null the circle is shown again below; otherwise loadRecipesData hides it.
	hideProgressCircle = false;

	if ((this.recipes == null) && (progressCircle != null)) {
	    progressCircle.setVisibility(View.VISIBLE);
	}

	loadRecipesData();
    }

    public void hideProgressCircle() {
	// Before a view exists neither the flag nor the circle changes, so a call at that point has no
	// effect.
	if (progressCircle != null) {
	    hideProgressCircle = true;
	    progressCircle.setVisibility(View.INVISIBLE);
	}
    }

    public int getLoadedRecipesCount() {
	// Returns 0 both before data arrives and after onDestroyView has cleared it.
	if (recipes == null) {
	    return 0;
	}

	return recipes.size();
    }

    private void loadRecipesData() {
	Recipe recipe;
	if (imageViews != null) {
	    // All cells are hidden first, so cells beyond the recipe count stay hidden; for example, 3
	    // recipes on a 6-cell page leave cells 4 to 6 invisible.
	    for (RelativeLayout layout : layoutViews) {
		layout.setVisibility(View.INVISIBLE);
	    }

	    if (recipes != null) {

		hideProgressCircle = true;
		progressCircle.setVisibility(View.INVISIBLE);

		// The preference defaults to true, so large thumbnails are used unless the user turns them
		// off.
		Boolean hqImages = PreferenceManager
			.getDefaultSharedPreferences(getActivity()).getBoolean(
				"ss_hqimages", true);

		for (int i = 0; i < recipes.size(); i++) {
		    layoutViews.get(i).setVisibility(View.VISIBLE);

		    recipe = recipes.get(i);

		    textViews.get(i).setText(recipe.name);

		    likedViews.get(i).setText(Integer.toString(recipe.likedCount));
		    commentedViews.get(i).setText(
			    Integer.toString(recipe.commentedCount));

		    // Clearing the image first keeps a reused cell from showing the previous recipe's
		    // picture while the new one loads; a null thumbnail leaves the cell blank.
		    imageViews.get(i).setImageResource(
			    android.R.color.transparent);

		    String thumbnail = hqImages ? recipe.thumbnailLarge
			    : recipe.thumbnailSmall;
		    if (thumbnail != null) {

			imageFetcher.attachImage(thumbnail,
				imageViews.get(i));
		    }
		}
	    }
	}

    }
}
