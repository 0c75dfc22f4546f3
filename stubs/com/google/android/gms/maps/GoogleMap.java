// Stand-in for Google Maps (a renderer; see README): it draws nothing, keeps what the app hands it
// where a run can read it, and lets a run play a user's long press or marker tap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate camera;
	private boolean myLocationEnabled;
	private LocationSource locationSource;
	private OnMapLongClickListener onMapLongClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId;

	public void setMapType(int type) { mapType = type; }
	public int getMapType() { return mapType; }
	public void moveCamera(CameraUpdate update) { camera = update; }
	public CameraUpdate getCamera() { return camera; }
	/**
	 * Only remembered; no location dot or button appears, unlike on Google's map.
	 */
	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
	/**
	 * The source is kept but never activated; Google's map calls activate when the my-location
	 * layer is turned on and deactivate when it is turned off.
	 */
	public void setLocationSource(LocationSource source) { locationSource = source; }
	public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
	public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public void clear() { markers.clear(); }
	public List<Marker> getMarkers() { return markers; }

	/** Plays a user's long press at that point. */
	public void longPress(LatLng point) {
		if (onMapLongClickListener != null) onMapLongClickListener.onMapLongClick(point);
	}

	/** Plays a user's tap on that marker. */
	public boolean tapMarker(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}
}
