// Stand-in for Play services maps' Marker: a marker held in memory by its GoogleMap, which shows its
// info window.
package com.google.android.gms.maps.model;

public final class Marker {

	// The map that holds a marker and shows its info window (GoogleMap is the only one).
	public interface Owner {
		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	private final Owner owner;
	private final String title;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		// Only the title is kept; the real Marker also keeps position and icon.
		this.title = options.title;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		owner.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		owner.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return owner.isInfoWindowShown(this);
	}
}
