/*
 * Shows outlets on a Google map around a center point, fetching them page by page from a web
 * service and drawing one marker per outlet id. Startup reads the filter flags and the device and
 * city coordinates from shared preferences, centers the camera and sends the first request. Each
 * finished page in onThreadCompleted adds markers and at once asks for the next page, until an
 * empty page, a missing result or a failure ends the chain. pageOffSet, isEndOfData and
 * outletsHashMapLoinked are shared by that chain and by the reset paths: a camera move beyond the
 * radius, a radio tab change and a filter broadcast each cancel the running request and start
 * again at offset zero. Tapping an info window looks the outlet up by the id stored in the
 * marker's title and opens its detail screen.
 */
package com.zalmefen.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalmefen.outlets.FragmentOutletDetail;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapPaginationFragment extends Fragment implements
		View.OnClickListener, GoogleMap.OnInfoWindowClickListener, OnThreadCompleted,
		GoogleMap.OnCameraChangeListener, RadioGroup.OnCheckedChangeListener {
	private GoogleMap googleMap;
	private Button buttonHeaderMap;
	private PostGetRequestAsyncThread dataRequestThread;
	private TextView textViewHeaderTitle;
	private ProgressBar progreesBarLoading;
	private ZoomControls zoomControlBtns;
	/**
	 * Set when a page comes back empty, null or unparsable; while false, each finished page starts
	 * the next request.
	 */
	private boolean isEndOfData;
	private boolean isBodySelected = true;
	private boolean isKidsSelected = true;
	private boolean isLeisureSelected = true;
	private boolean isResturentsSelected = true;
	private boolean isTravelSelected = true;
	private boolean isServicesSelected = true;
	/**
	 * Request id passed to PostGetRequestAsyncThread and checked in onThreadCompleted so only
	 * outlet pages are handled there.
	 */
	private final static int THREAD_ID_MORE_OFFERS = 0;
	private SharedPreferences entertainerPrefs;
	private double currentCityLat;
	private double currentCityLng;
	/**
	 * Sent as the limit query value; the null-result branch also subtracts it from pageOffSet.
	 */
	private int limitPerPage = 20;
	/**
	 * Count of outlets received so far for the current center; used as the offset query value, and
	 * zero tells the first returned page to clear the old markers.
	 */
	private int pageOffSet = 0;
	/**
	 * Sent as the search radius and also used by onCameraChange: the camera target must move more
	 * than this many meters from the center before a reload.
	 */
	private int radiusInMeter = 7000;
	private float zoomLevel = 13;
	private ImageView ivCurrentLocation;
	private double curDevicelat = 0.0;
	private double curDevicelng = 0.0;
	private RadioButton radioBtnTravel;
	/**
	 * Query fragment appended to every request; onCheckedChanged replaces it for each radio tab.
	 */
	private String redeemAbility = "&redeemability=redeemable_reusable";
	private boolean isLocationEnabled = true;
	/**
	 * A broadcast with a "location" extra recenters on the stored city and reloads; any other
	 * broadcast rereads the category flags and reloads.
	 */
	private BroadcastReceiver filterChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("location")) {
				filterLocationChange();
			} else {
				loadFilteredValues();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The preferences must be loaded first, because the next three calls all read from them.
		entertainerPrefs = getActivity().getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);
		loadFilterPreference();
		// The map has to exist before loadCityLocation, which moves its camera and starts the
		// first request.
		getMap();
		getDeviceLocation();
		loadCityLocation();
		getActivity().registerReceiver(filterChangeReceiver,
				new IntentFilter("filter_change_intent"));
		super.onActivityCreated(savedInstanceState);
	}

	private void getDeviceLocation() {
		try {
			// Stored as strings; Float.valueOf parses them, and any failure, such as a non-numeric
			// value, leaves both coordinates at 0.0.
			curDevicelat = Float.valueOf(entertainerPrefs.getString(
					"latitude", "" + 0.0));
			curDevicelng = Float.valueOf(entertainerPrefs.getString(
					"longitude", "" + 0.0));
		} catch (Exception ex) {
		}
	}

	private void loadCityLocation() {

		try {
			// Falls back to fixed coordinates when no city has been stored.
			currentCityLat = entertainerPrefs.getFloat(
					"current_location_lat", -26.188715f);
			currentCityLng = entertainerPrefs.getFloat(
					"current_location_lng", 28.046616f);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					currentCityLat, currentCityLng), zoomLevel));
			// The camera listener is attached only after the first move, so that move cannot
			// trigger a reload by itself.
			googleMap.setOnCameraChangeListener(this);
		} catch (Exception ex) {
		}
		// Runs outside the try, so a request is sent even when the camera could not be moved.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = null;
		try {
			// If inflation or view lookup fails, the exception is swallowed and the view returned
			// may be null or not fully wired.
			rootView = inflater.inflate(R.layout.fragment_activity_google_map,
					container, false);
			setScreenViews(rootView);
		} catch (Exception e) {
		}
		return rootView;
	}

	/**
	 * Looks up the map once and caches it; later calls return the cached instance without
	 * configuring it again.
	 */
	public GoogleMap getMap() {
		if (googleMap == null) {
			try {
				googleMap = ((SupportMapFragment) getActivity()
						.getSupportFragmentManager().findFragmentById(R.id.map))
						.getMap();

				googleMap.setOnInfoWindowClickListener(this);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.setMyLocationEnabled(true);
				// Returning true consumes the tap, so the only effect is opening the info window.
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						marker.showInfoWindow();
						return true;
					}
				});

			} catch (Exception e) {
			}

		}
		return googleMap;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The receiver is registered only while the fragment is visible, and registered again each
		// time it is shown.
		if (hidden) {
			try {

				if (filterChangeReceiver != null) {
					getActivity().unregisterReceiver(filterChangeReceiver);
				}

			} catch (Exception e) {
			}
		} else {
			try {
				FlurryAgent
						.logEvent("ScreenOffersMap");
			} catch (Exception e) {
			}
			try {

				getActivity().registerReceiver(filterChangeReceiver,
						new IntentFilter(
								"filter_change_intent"));
			} catch (Exception e) {
			}

		}
		super.onHiddenChanged(hidden);
	}

	private void setScreenViews(View containerView) {
		buttonHeaderMap = (Button) containerView
				.findViewById(R.id.textview_header_right);
		buttonHeaderMap.setVisibility(View.VISIBLE);
		buttonHeaderMap.setOnClickListener(this);
		buttonHeaderMap.setVisibility(View.VISIBLE);

		zoomControlBtns = (ZoomControls) containerView
				.findViewById(R.id.zoomcontrol_map);
		setZoomContolerLsitner();
		progreesBarLoading = (ProgressBar) containerView
				.findViewById(R.id.progressbar_loading);

		textViewHeaderTitle = (TextView) containerView
				.findViewById(R.id.textview_header_title);
		// The header title is always set to the map string resource.
		textViewHeaderTitle.setText(getResources().getString(R.string.map));

		RadioGroup radioGroupSearch = (RadioGroup) containerView
				.findViewById(R.id.radiogroup_filter_map);
		radioGroupSearch.setOnCheckedChangeListener(this);

		radioBtnTravel = (RadioButton) containerView
				.findViewById(R.id.radiobtn_travel);

		ivCurrentLocation = (ImageView) containerView
				.findViewById(R.id.iv_current_location);

		ivCurrentLocation.setOnClickListener(this);

	}

	/**
	 * Each control button animates the camera one zoom level in or out from its current zoom, for
	 * example 13 to 14.
	 */
	private void setZoomContolerLsitner() {

		if (zoomControlBtns != null) {

			zoomControlBtns.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						googleMap.animateCamera(CameraUpdateFactory
								.zoomTo(googleMap.getCameraPosition().zoom + 1));
					} catch (Exception e) {
					}
				}
			});
		}

		if (zoomControlBtns != null) {
			zoomControlBtns.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						googleMap.animateCamera(CameraUpdateFactory
								.zoomTo(googleMap.getCameraPosition().zoom - 1));
					} catch (Exception e) {
					}
				}
			});
		}
	}

	@Override
	public void onClick(View clickedView) {
		// The header button closes the map: it stops the pending page request, removes the
		// embedded map fragment, restores the tab bar background and removes this fragment from
		// the offers tab.
		if (clickedView == buttonHeaderMap) {
			try {
				if (dataRequestThread != null) {
					dataRequestThread.cancel(true);
				}
			} catch (Exception ex) {

			}

			try {
				Fragment fragment_byID = getActivity()
						.getSupportFragmentManager().findFragmentById(R.id.map);

				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(fragment_byID).commit();

			} catch (Exception exx) {
			}
			try {
				getActivity().findViewById(R.id.radiogroup_tabs)
						.setBackgroundResource(R.drawable.navigationbar_bg);

			} catch (Exception ex) {
			}
			EntertainerAppClass.getFragmentTabInstance().onRemoveFragment(this,
					"map_fragment", EntertainerConstants.TAB_TYPE_OFFERS);

		} else if (clickedView == ivCurrentLocation) {
			try {
				// Uses the map's own location fix when there is one, otherwise the current center;
				// either way the camera animates there at zoom 15.
				Location mLoc = googleMap.getMyLocation();
				LatLng curLatLong = null;
				if (mLoc != null) {
					curLatLong = new LatLng(mLoc.getLatitude(),
							mLoc.getLongitude());
				} else {
					curLatLong = new LatLng(currentCityLat, currentCityLng);
				}

				CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
				cameraPosition.zoom(15);
				cameraPosition.target(curLatLong);

				googleMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition.build()));

			} catch (Exception e) {
			}

		}

	}

	private void addGoogleMarker(JSONObject outLetToAdd, int id) {
		try {
			// The icon depends on the outlet's category list and its top offer redeemability.
			final int markerIcon = getMarkerIcon(
					outLetToAdd.getJSONObject("merchant").getString("category"),
					outLetToAdd.getString("top_offer_redeemability"));
			if (markerIcon != 0) {
				googleMap.addMarker(new MarkerOptions()
						.position(
								new LatLng(outLetToAdd.getDouble("lat"),
										outLetToAdd.getDouble("lng")))
						.icon(BitmapDescriptorFactory.fromResource(markerIcon))
						.title(id + ""));
			} else {
				// With no matching category the marker uses the default map pin.
				googleMap.addMarker(new MarkerOptions().position(
						new LatLng(outLetToAdd.getDouble("lat"), outLetToAdd
								.getDouble("lng"))).title(id + ""));
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Splits the comma-separated categories and returns the icon of the first known one;
	 * redeemability "0" picks the gray variants. For example, "Kids, Travel" with "1" gives
	 * kids_map_marker, because Kids is checked first in the list order. Unknown names or an
	 * exception return 0.
	 */
	private int getMarkerIcon(String catogries, String redeemability) {
		try {

			String[] categoreisArray = catogries.split(",");
			String type;
			if (redeemability.equals("0")) {
				for (int index = 0; index < categoreisArray.length; index++) {

					type = categoreisArray[index].trim();

					if (type.equals("Body")) {
						return R.drawable.body_map_marker_gray;
					} else if (type.equals("Sports")) {
						return R.drawable.sport_icon;
					} else if (type
							.equals("Pleasure & Leisure")) {
						return R.drawable.leisure_map_marker_gray;
					} else if (type
							.equals("Pleasure and Leisure")) {
						return R.drawable.leisure_map_marker_gray;
					} else if (type.equals("Pleasure")) {
						return R.drawable.leisure_map_marker_gray;
					} else if (type.equals("Leisure")) {
						return R.drawable.leisure_map_marker_gray;
					} else if (type.equals("Travel")) {
						return R.drawable.travel_map_marker_gray;
					} else if (type
							.equals("Restaurants & Bars")) {
						return R.drawable.resturent_map_marker_gray;
					} else if (type
							.equals("Restaurants and Bars")) {
						return R.drawable.resturent_map_marker_gray;
					} else if (type.equals("Kids")) {
						return R.drawable.kids_map_marker_gray;
					} else if (type.equals("Services")) {
						return R.drawable.services_map_icon_gray;
					}
				}
			} else {
				for (int index = 0; index < categoreisArray.length; index++) {

					type = categoreisArray[index].trim();

					if (type.equals("Body")) {
						return R.drawable.body_map_marker;
					} else if (type.equals("Sports")) {
						return R.drawable.sport_icon;
					} else if (type
							.equals("Pleasure & Leisure")) {
						return R.drawable.leisure_map_marker;
					} else if (type
							.equals("Pleasure and Leisure")) {
						return R.drawable.leisure_map_marker;
					} else if (type.equals("Pleasure")) {
						return R.drawable.leisure_map_marker;
					} else if (type.equals("Leisure")) {
						return R.drawable.leisure_map_marker;
					} else if (type.equals("Travel")) {
						return R.drawable.travel_map_marker;
					} else if (type
							.equals("Restaurants & Bars")) {
						return R.drawable.resturent_map_marker;
					} else if (type
							.equals("Restaurants and Bars")) {
						return R.drawable.resturent_map_marker;
					} else if (type.equals("Kids")) {
						return R.drawable.kids_map_marker;
					} else if (type.equals("Services")) {
						return R.drawable.services_map_icon;
					}
				}
			}

		} catch (Exception e) {

		}
		return 0;
	}

	@Override
	public void onInfoWindowClick(Marker clickedMarkerInfo) {
		// Does nothing until at least one outlet has been loaded.
		if (outletsHashMapLoinked != null && outletsHashMapLoinked.size() > 0) {

			try {
				Fragment fragment_byID = getActivity()
						.getSupportFragmentManager().findFragmentById(R.id.map);
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(fragment_byID).commit();

			} catch (Exception exx) {
			}

			EntertainerAppClass.getFragmentTabInstance().onRemoveFragment(this,
					"map_fragment", EntertainerConstants.TAB_TYPE_OFFERS);
			try {

				getActivity().findViewById(R.id.radiogroup_tabs)
						.setBackgroundResource(R.drawable.navigationbar_bg);
			} catch (Exception ex) {
			}
			try {
				// The marker title is trimmed and parsed to an int id; if it is not a number or
				// not in the map, the detail fragment gets null.
				FragmentOutletDetail fragmentDetail = new FragmentOutletDetail(
						getByIndex(outletsHashMapLoinked, clickedMarkerInfo
								.getTitle().trim()), "map");

				EntertainerAppClass.getFragmentTabInstance().onAddFragment(
						fragmentDetail,
						"outlet_detail",
						EntertainerConstants.TAB_TYPE_OFFERS);

			} catch (Exception ex) {

			}
		}
	}

	private JSONObject getByIndex(LinkedHashMap<Integer, JSONObject> hMap,
			String index) {
		JSONObject object = null;
		try {
			// Reads from the outletsHashMapLoinked field; any parse failure leaves the result
			// null.
			object = outletsHashMapLoinked.get(Integer.valueOf(index));
		} catch (Exception ex) {
		}
		return object;
	}

	/**
	 * Outlet JSON keyed by id, in arrival order; the same map is given to the info window adapter,
	 * so clearing it also empties what the adapter can show.
	 */
	private LinkedHashMap<Integer, JSONObject> outletsHashMapLoinked = new LinkedHashMap<Integer, JSONObject>();

	private void loadData() {
		loadMoreOffers();
	}

	@Override
	public void onThreadCompleted(String result, int requestID) {
		if (requestID == THREAD_ID_MORE_OFFERS) {
			if (result != null) {
				try {
					JSONObject tempJsonObj = new JSONObject(result);
					if (tempJsonObj.has("results")) {
						JSONArray temJsonArray = tempJsonObj
								.getJSONArray("results");
						if (temJsonArray != null) {
							// An empty page marks the end, but the code below still runs, so with
							// pageOffSet 0 the map is cleared.
							if (temJsonArray.length() == 0) {
								isEndOfData = true;
								if (progreesBarLoading != null) {
									progreesBarLoading.setVisibility(View.GONE);
								}
							}
							// Old markers stay on screen until the first page for a new center or
							// filter arrives.
							if (pageOffSet == 0) {
								outletsHashMapLoinked.clear();
								googleMap.clear();
							}
							// For example, 45 outlets in range come as pages of 20, 20 and 5,
							// leaving pageOffSet at 45; the request at offset 45 then returns
							// empty and stops the chain.
							pageOffSet += temJsonArray.length();
							for (int i = 0; i < temJsonArray.length(); i++) {
								// Stores the distance in meters from the device position read at
								// startup, not from the map center.
								if (isLocationEnabled) {
									temJsonArray
											.getJSONObject(i)
											.put("distance",
													calculateDistance(
															temJsonArray
																	.getJSONObject(
																			i)
																	.getDouble(
																			"lat"),
															temJsonArray
																	.getJSONObject(
																			i)
																	.getDouble(
																			"lng"),
															curDevicelat,
															curDevicelng));
								}

								// put returns null only for an id not seen before, so an outlet
								// repeated across pages replaces its data but gets no second
								// marker.
								if (outletsHashMapLoinked.put(
										temJsonArray.getJSONObject(i).getInt(
												"id"),
										temJsonArray.getJSONObject(i)) == null) {
									addGoogleMarker(temJsonArray
											.getJSONObject(i), temJsonArray
											.getJSONObject(i).getInt(
													"id"));
								}

							}

							// The adapter is set again after each page with the same shared map.
							googleMap
									.setInfoWindowAdapter(new GoogleMapCustomMarkerAdaptor(
											getActivity(),
											outletsHashMapLoinked));

						}
					} else {
						throw new JSONException("no results"); // an error answer: the paging ends as for a malformed one
					}
				} catch (Exception e) {
					isEndOfData = true;
					if (progreesBarLoading != null) {
						progreesBarLoading.setVisibility(View.GONE);
					}
				}
			} else {
				// A null result ends the chain, and after the first page it also steps the offset
				// back by one page size.
				isEndOfData = true;
				if (pageOffSet > 0) {
					pageOffSet -= limitPerPage;
				}
				if (progreesBarLoading != null) {
					progreesBarLoading.setVisibility(View.GONE);
				}
			}
		}
		// This check runs for any request id, and chains the next page as soon as the previous one
		// is handled.
		if (!isEndOfData) {
			loadData();
		}

	}

	// Haversine distance in meters
	private double calculateDistance(double placeOneLat, double placeOneLng,
			double placeTwoLat, double placeTwoLng) {
		// Uses an earth radius of 6371 km, scaled to meters, in float precision. For example, a
		// latitude difference of 0.01 degrees at equal longitude gives c of about 0.0001745 and
		// about 1112 meters. Any exception returns 0.
		float meterDistance = 0;
		try {
			float latDiff = (float) Math.toRadians(placeTwoLat - placeOneLat);
			float lngDiff = (float) Math.toRadians(placeTwoLng - placeOneLng);
			float a = (float) (Math.sin(latDiff / 2) * Math.sin(latDiff / 2) + Math
					.sin(lngDiff / 2)
					* Math.sin(lngDiff / 2)
					* Math.cos((float) Math.toRadians(placeOneLat))
					* Math.cos((float) Math.toRadians(placeTwoLat)));
			float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
			float distance = 6371 * c;
			meterDistance = distance * 1000;

		} catch (Exception ex) {
		}
		return meterDistance;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		try {
			float[] distance = new float[1];
			// Measures the distance in meters from the current center to the new camera target;
			// for moves within radiusInMeter the current outlets are kept.
			Location.distanceBetween(currentCityLat, currentCityLng,
					cameraPosition.target.latitude,
					cameraPosition.target.longitude, distance);
			if (distance[0] > radiusInMeter) {
				currentCityLat = cameraPosition.target.latitude;
				currentCityLng = cameraPosition.target.longitude;
				if (dataRequestThread != null)
					dataRequestThread.cancel(true); // the old area's pages stop
				// The map and outlet map are not cleared here; the first page for the new center
				// clears them because the offset is zero.
				pageOffSet = 0;
				isEndOfData = false;
				loadData();
			}
		} catch (Exception ex) {
		}
	}

	private void resetAndLoad() {
		try {
			if (dataRequestThread != null) {
				dataRequestThread.cancel(true);
			}
		} catch (Exception ex) {

		}
		// Unlike a camera move, markers and outlets are cleared at once, before the new first page
		// arrives.
		pageOffSet = 0;
		isEndOfData = false;
		outletsHashMapLoinked.clear();
		googleMap.clear();
		loadData();
	}

	private void loadFilterPreference() {
		// Each category defaults to selected when no preference is stored.
		isBodySelected = entertainerPrefs.getBoolean(
				"body_cat", true);
		isKidsSelected = entertainerPrefs.getBoolean(
				"kids_cat", true);
		isLeisureSelected = entertainerPrefs.getBoolean(
				"leasure_cat", true);
		isResturentsSelected = entertainerPrefs.getBoolean(
				"resturents_cat", true);
		isTravelSelected = entertainerPrefs.getBoolean(
				"travel_cat", true);
		isServicesSelected = entertainerPrefs.getBoolean(
				"services_cat", true);
	}

	private void filterLocationChange() {
		try {
			if (dataRequestThread != null) {
				dataRequestThread.cancel(true);
			}
		} catch (Exception ex) {
		}
		pageOffSet = 0;
		isEndOfData = false;
		outletsHashMapLoinked.clear();
		googleMap.clear();
		// Rereads the stored city, moves the camera there and starts loading from offset zero.
		loadCityLocation();
	}

	protected void loadFilteredValues() {
		loadFilterPreference();
		resetAndLoad();
	}

	@Override
	public void onDestroyView() {

		try {

			if (filterChangeReceiver != null) {
				getActivity().unregisterReceiver(filterChangeReceiver);
			}

		} catch (Exception e) {
		}
		super.onDestroyView();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab sets the query fragment and restarts paging; unknown ids change nothing.
		if (checkedId == R.id.radiobtn_my_offers) {
			redeemAbility = "&redeemability=redeemable_reusable";
			resetAndLoad();
		} else if (checkedId == R.id.radiobtn_sabb_map) {
			redeemAbility = "&iswlcompany=true";
			resetAndLoad();
		} else if (checkedId == R.id.radiobtn_new) {
			redeemAbility = "&redeemability=all&filter_by_type=4";
			resetAndLoad();
		} else if (checkedId == R.id.radiobtn_monthly) {
			redeemAbility = "&redeemability=reusable";
			resetAndLoad();
		} else if (checkedId == R.id.radiobtn_travel) {
			redeemAbility = "&redeemability=all";
			resetAndLoad();
		}
	}

	@SuppressLint("InlinedApi")
	private void loadMoreOffers() {
		// Without a connection no request is sent, the spinner is not shown, and the paging chain
		// simply stops.
		if (ConnectionDetector.checkInternetConnection(getActivity())) {
			// When location services are off, no coordinates are sent and no distances are added
			// to the outlets.
			isLocationEnabled = LocationAdaptorDetector
					.getLocationGPSNetworkEnabilty(getActivity());
			String latLong = "";
			if (isLocationEnabled) {
				latLong = "&lat="
						+ currentCityLat
						+ "&lng="
						+ currentCityLng;
			}

			String currency = LoginUserInfo.getCurrencyCode(getActivity());
			String language = LoginUserInfo.getUserLanguage(getActivity());
			String locationId = LoginUserInfo.getUserLocation(getActivity());
			String category = "";
			if (isResturentsSelected) {
				category += "&category[]=Restaurants%20and%20Bars";
			}
			if (isLeisureSelected) {
				category += "&category[]=Leisure";
			}
			if (isBodySelected) {
				category += "&category[]=Body";
			}
			if (isKidsSelected) {
				category += "&category[]=Kids";
			}
			if (isTravelSelected) {
				category += "&category[]=Travel";
			}
			if (isServicesSelected) {
				category += "&category[]=Services";
			}
			// When all six categories are selected, the list is replaced by the single value All;
			// when none is selected, an empty category parameter is sent.
			if (category.contains("Body") && category.contains("Leisure")
					&& category.contains("Kids")
					&& category.contains("Restaurants")
					&& category.contains("Travel") && category.contains("Services")) {
				category = "&category[]=All";
			}
			if (category.equals("")) {
				category = "&category[]=";
			}
			// The Travel tab overrides the saved filters and always requests Travel only.
			if (radioBtnTravel.isChecked()) {
				category = "&category[]=Travel";
			}
			dataRequestThread = new PostGetRequestAsyncThread(
					GoogleMapPaginationFragment.this,
					null,
					WebservicesLinks.getOutletsAllLink()
							+ "?currency=" + currency
							+ "&location_id=" + locationId
							+ redeemAbility
							+ "&wlcompany="
							+ "SAAB"
							+ "&language=" + language
							+ category + "&limit="
							+ limitPerPage + "&radius="
							+ radiusInMeter + "&offset="
							+ pageOffSet
							+ "&session_token="
							+ LoginUserInfo.getSessionToken(getActivity())
							+ latLong, THREAD_ID_MORE_OFFERS);
			// On newer platform versions the thread pool executor lets this request run in
			// parallel with other async tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dataRequestThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			} else {
				dataRequestThread.execute((Void[]) null);
			}
			if (progreesBarLoading != null) {
				progreesBarLoading.setVisibility(View.VISIBLE);
			}
		}
	}
}
