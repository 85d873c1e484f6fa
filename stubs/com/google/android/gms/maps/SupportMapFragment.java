// Stand-in for Play services' SupportMapFragment: a support-v4 Fragment holding an in-memory GoogleMap;
// its view is an empty FrameLayout, as nothing is drawn here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	// null while the fragment is not attached to an activity
	public GoogleMap getMap() {
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity().getApplicationContext());
		}
		return map;
	}
}
