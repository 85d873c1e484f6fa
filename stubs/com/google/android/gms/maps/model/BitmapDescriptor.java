// Stand-in for Play services maps' BitmapDescriptor: names the image of a marker; nothing is drawn here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public String toString() {
		return "BitmapDescriptor(resource 0x" + Integer.toHexString(resourceId) + ")";
	}
}
