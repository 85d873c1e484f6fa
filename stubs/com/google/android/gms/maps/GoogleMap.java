// Stand-in for Play services maps' GoogleMap: no renderer; markers, camera and the shown info window
// live in memory, and the listeners and info window adapter are called the way a map calls them.
// A few public methods at the end let a test act as the map's user.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final LocationManager locationManager;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Marker.Owner markerOwner = new MarkerOwner();
	private CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private Marker infoWindowMarker;
	private View infoWindowView;

	GoogleMap(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	// With my-location on: the most recent last known fix of the network and gps providers.
	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		Location best = null;
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER,
				LocationManager.GPS_PROVIDER }) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (RuntimeException e) {
				// provider missing or not permitted
			}
		}
		return best;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		this.onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.infoWindowAdapter = adapter;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		CameraPosition moved = update.applyTo(cameraPosition);
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom));
		cameraPosition = new CameraPosition.Builder().target(moved.target).zoom(zoom).build();
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	// No animation without a renderer: the camera is where it ends at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markerOwner, options);
		markers.add(marker);
		return marker;
	}

	// Removes every marker, and with them the shown info window.
	public void clear() {
		markers.clear();
		infoWindowMarker = null;
		infoWindowView = null;
	}

	private class MarkerOwner implements Marker.Owner {

		// One info window at a time: the adapter's getInfoWindow view, else its getInfoContents view
		// (null from both: the map's default window, which has no view here).
		@Override
		public void showInfoWindow(Marker marker) {
			if (!markers.contains(marker)) {
				return;
			}
			View view = null;
			if (infoWindowAdapter != null) {
				view = infoWindowAdapter.getInfoWindow(marker);
				if (view == null) {
					view = infoWindowAdapter.getInfoContents(marker);
				}
			}
			infoWindowMarker = marker;
			infoWindowView = view;
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (infoWindowMarker == marker) {
				infoWindowMarker = null;
				infoWindowView = null;
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return infoWindowMarker == marker;
		}
	}

	// ---- Host side: for tests acting as the map's user (no Play services map has these).

	// The markers on the map, in the order they were added.
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	// The view of the shown info window, or null.
	public View getInfoWindowView() {
		return infoWindowView;
	}

	// A tap on a marker: the marker-click listener, then the info window unless the listener
	// returned true.
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		marker.showInfoWindow();
	}

	// A tap on the shown info window of a marker.
	public void clickInfoWindow(Marker marker) {
		if (!marker.isInfoWindowShown()) {
			throw new IllegalStateException("the info window of this marker is not shown");
		}
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
