// Stand-in for Play services maps' CameraUpdate: a move of the camera, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	// null keeps the current value
	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition.Builder()
				.target(target != null ? target : current.target)
				.zoom(zoom != null ? zoom : current.zoom)
				.build();
	}
}
