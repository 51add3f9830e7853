package melteto.net;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics Tracker of the app; KokkiUtils.getGATracker reaches it through the
 * activity's application.
 */
public class MeltetoApplication extends Application {

	private Tracker mTracker;

	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		}
		return mTracker;
	}
}
