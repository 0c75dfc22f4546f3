// Stand-in for Google Maps (a renderer; see README): a marker the map keeps, with its options.
package com.google.android.gms.maps.model;

public class Marker {
	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() { return id; }
	public MarkerOptions getOptions() { return options; }
}
