/*
 * Builds the static info page and records a screen view. onCreateView fills the version line from
 * the installed app version and wires the website and feedback rows to KokkiUtils helpers.
 * onAttach reports the section to MainActivity, and onResume sends an "Info" screen view to
 * analytics.
 */
package melteto.net;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's info page: what Melteto is, the installed version, and links to the website and to
 * feedback by e-mail.
 */
public class InfoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, container, false);
		((TextView) view.findViewById(R.id.info_version)).setText(
				getString(R.string.info_version, KokkiUtils.getAppVersion(getActivity())));
		view.findViewById(R.id.info_website).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KokkiUtils.openMeltetoWebsiteUrl(getActivity(), null);
			}
		});
		view.findViewById(R.id.info_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KokkiUtils.openFeedbackEmail(getActivity());
			}
		});
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(MainActivity.MeltetoFragment.FRAGMENT_INFO);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, not once per creation, so returning to this page from another
		// activity counts as a new view.
		Tracker t = KokkiUtils.getGATracker(getActivity());
		t.setScreenName("Info");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
