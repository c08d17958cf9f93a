// Stand-in for Google Maps' SupportMapFragment, which no registry serves: a plain view that holds
// one in-memory GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFB3E5FC);
		return view;
	}

	/**
	 * Never null, unlike the real one before its view is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
