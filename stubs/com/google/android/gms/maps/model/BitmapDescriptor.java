// Stand-in for Google Maps (a renderer; see README): the icon's drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
