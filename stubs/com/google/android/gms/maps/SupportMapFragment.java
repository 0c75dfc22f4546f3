// Stand-in for Google Maps (a renderer; see README): a plain placeholder view in place of the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	/**
	 * Never null here; Google's fragment gives null until its map and the services are ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView placeholder = new TextView(getActivity());
		placeholder.setBackgroundColor(0xFFC8E6C9);
		placeholder.setTextColor(0xFF1B5E20);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setText("Map");
		return placeholder;
	}
}
