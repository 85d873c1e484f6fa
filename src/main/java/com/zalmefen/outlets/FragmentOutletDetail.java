/*
 * Shows one merchant outlet with its offers and lets the user redeem offers, mark the merchant as
 * a favourite, call, email, open a map, open the menu or website, and see ride estimates. Data
 * arrives in two stages. setScreenViewsValues first fills the views from the outlet JSON handed
 * in. Meanwhile loadOutLetData requests the merchant detail, whose reply reaches onThreadCompleted
 * with thread id 0 and fills marchentJsonObj, outletsJsonAray and offersJsonAray.
 * showOuttLetOffers groups offers by first product name into offersSkusGroupsMap and draws tagged
 * rows; a tapped row opens OfferDetailDialog, whose callbacks post a redeem request answered with
 * thread id 1. onCreateView must run before onActivityCreated, because the latter writes into the
 * views.
 */
package com.zalmefen.outlets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zalmefen.common.CirclePageIndicatorWhite;
import com.zalmefen.common.ConnectionDetector;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.DialogCommon;
import com.zalmefen.common.LocationAdaptorDetector;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.models.ModelUberPriceApiResult;
import com.zalmefen.models.ModelUberTimeApiResult;
import com.zalmefen.sabbentertainer.EntertainerAppClass;
import com.zalmefen.sabbentertainer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentOutletDetail extends Fragment implements
		View.OnClickListener, OnThreadCompleted, AdapterView.OnItemClickListener,
		InterfacePopupRedeemListener, ExpandableListView.OnChildClickListener {

	/**
	 * Modes for getValidityDate. ALL builds the text from the offer's redeemability. REDEEMED
	 * returns the fixed already-redeemed label. REDEEM only produces text when redeemability is
	 * "1".
	 */
	private static final int VALIDATY_TYPE_ALL = 0;
	private static final int VALIDATY_TYPE_REDEEMED = 1;
	private static final int VALIDATY_TYPE_REDEEM = 2;

	/**
	 * Parsed merchant detail reply. It stays null until the first detail request succeeds; the web
	 * button, menu button, other-locations dialog and redeem dialogs read it afterwards.
	 */
	private JSONObject marchentJsonObj;
	/**
	 * Outlets of the merchant from the detail reply. currentOutlet is an index into this array, so
	 * its order matters to every handler that reads the selected outlet.
	 */
	private JSONArray outletsJsonAray;
	private JSONArray offersJsonAray;
	/**
	 * Outlet JSON given to the constructor, or rebuilt from the arguments. It fills the screen
	 * before the reply arrives, and is the fallback for phone, email and outlet id when
	 * outletsJsonAray is null or empty.
	 */
	private JSONObject currentOutletJson;
	/**
	 * When this equals "favourite", processMrachentDeailThread rewrites the outlet fields from the
	 * fresh reply rather than keeping the values from the passed JSON.
	 */
	private String fragmentType;
	/**
	 * "0" acts as the no-location marker. getCurrentLocation keeps it when preferences hold
	 * nothing, and the map click refuses to open while both coordinates are still "0".
	 */
	private String deviceCurentLat = "0";
	private String deviceCurrentLong = "0";

	private AdaptorOtherLocatoionsListview otherOutletsListAdap;
	private HeroPhotosPagerAdaptor heroImagesPagerAdaptor;
	private LayoutInflater layoutInflator;
	/**
	 * Parses server timestamps with the pattern year-month-day, a literal T, the time, then a
	 * general time zone. The fixed English locale keeps parsing independent of the device
	 * language.
	 */
	private SimpleDateFormat validaityDateTimeFormator;
	/**
	 * One Calendar shared by every getValidityDate call. Each call overwrites its time before
	 * reading day, month and year, so no value carries over between offers.
	 */
	private Calendar expiryDate;
	/**
	 * Localised month names. getValidityDate indexes this array with Calendar.MONTH, which counts
	 * from 0, so the first entry must be the first month.
	 */
	private String[] monthsNameArray;
	private SharedPreferences entertainerPrefs;
	private DatabaseHandler dataBaseHandlerObj;
	// Dialog variables
	protected OfferDetailDialog offerDilog;
	private Dialog progressDialog;
	private Dialog dialoCall;
	private Dialog dialogOtherOutlets;
	private Dialog dialoOutLetSelection;

	private String userPin;

	// data retrieve thread
	private AsyncTask<Void, Void, String> dataRequestThread;
	/**
	 * Helper bound to this fragment. It supplies distance text, opens the map, checks GPS and
	 * sends the ride price and time requests.
	 */
	private MerchentDetailProcessor tasksProcessor;

	/**
	 * Merchant id taken from the outlet JSON. It is used as the favourites key, when a redeem
	 * transaction id is made, and in the congratulation dialog.
	 */
	private int currentMarchentID;
	/**
	 * Index in outletsJsonAray of the outlet on screen. It stays 0 until setCurrentOutLet finds
	 * the matching id or the user picks another outlet in the dialog.
	 */
	private int currentOutlet = 0;
	/**
	 * Id of the outlet on screen. showOuttLetOffers compares every offer's outlet_ids against it
	 * to decide whether the offer is valid here.
	 */
	private int currentOutletID = 0;
	/**
	 * Ids handed to each PostGetRequestAsyncThread and given back in onThreadCompleted, which
	 * branches on them: 0 means the merchant detail reply, 1 means the redeem reply.
	 */
	private int FRAGMENT_OUTLET_DETAIL_THREAD = 0;
	private int REDEEM_OFFER_TREAD = 1;

	// favourite value
	private boolean isFavMarchent = false;

	// offers union based on offer-sku and magap object
	private HashMap<String, ArrayList<JSONObject>> offersSkusGroupsMap;
	// group keys of the offers map, in insertion order
	private ArrayList<String> keysArrayList;
	/**
	 * Tab index set through setSelectedTab. The back button passes it to onRemoveFragment so the
	 * fragment is removed from the right tab stack.
	 */
	private int selectedCurrentTab = 0;
	// properties images slide pager
	private ArrayList<String> heroImagesStringArray;

	// whether the merchant description is expanded
	private boolean isTextExpanded = false;

	// empty constructor
	public FragmentOutletDetail() {

	}

	// contrustor
	public FragmentOutletDetail(JSONObject currentOutletJson,
			String fragmentType) {
		// Keeps the values for immediate use and also copies them into the arguments. Bundle
		// cannot hold a JSONObject, so the JSON travels as its string form.
		this.currentOutletJson = currentOutletJson;
		this.fragmentType = fragmentType;
		Bundle arguments = new Bundle(); // for the empty constructor, when the system makes this fragment again
		arguments.putString("outlet_json", String.valueOf(currentOutletJson));
		arguments.putString("fragment_type", fragmentType);
		setArguments(arguments);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The processor, preferences, hero list and date tools must exist before loadOutLetData
		// and setScreenViewsValues run. Those read the stored location and add the first hero
		// photo.
		tasksProcessor = new MerchentDetailProcessor(getActivity(), this);
		entertainerPrefs = getActivity().getSharedPreferences(
				"sabb_entertainer_preferences", Context.MODE_PRIVATE);
		heroImagesStringArray = new ArrayList<String>();
		getDataBaseHandler();
		layoutInflator = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		validaityDateTimeFormator = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
		expiryDate = Calendar.getInstance(Locale.ENGLISH);
		monthsNameArray = getResources().getStringArray(R.array.months_name_array);
		try {
			// A null field means the system rebuilt the fragment through the empty constructor, so
			// the JSON is parsed back from the arguments. A parse failure is swallowed and leaves
			// the field null; later steps then fail inside their own try blocks.
			if (currentOutletJson == null && getArguments() != null) {
				currentOutletJson = new JSONObject(getArguments().getString("outlet_json"));
				fragmentType = getArguments().getString("fragment_type");
			}
		} catch (Exception e) {
		}
		// The network request starts first, so it runs while the screen is filled from the local
		// JSON. The reply cannot use the views before they exist, because onCreateView has already
		// run.
		loadOutLetData();
		getUserPinCode();
		setScreenViewsValues();

		try {
			FlurryAgent.logEvent("ScreenMerchantProfile");
		} catch (Exception e) {
		}

		// Listens for currency changes while the fragment is visible. onHiddenChanged drops and
		// restores this registration as the fragment is hidden and shown in its tab.
		try {
			getActivity().registerReceiver(
					updateOfferBroadcastListener,
					new IntentFilter("com.zalmefen.sabbentertainer.currency.change"));
		} catch (Exception ex) {

		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Called by the host before showing the fragment. The value is only read when the back button
	 * is pressed.
	 */
	public void setSelectedTab(int selectedTab) {
		selectedCurrentTab = selectedTab;
	}

	private void getDataBaseHandler() {
		try {
			dataBaseHandlerObj = new DatabaseHandler(getActivity());
		} catch (Exception ex) {

		}
	}

	/**
	 * Caches the login pin. showRedeemDialog calls this again before each dialog, so a pin changed
	 * meanwhile is picked up.
	 */
	private void getUserPinCode() {
		try {
			userPin = LoginUserInfo.getLoginUserPin(getActivity());

		} catch (Exception ex) {

		}
	}

	@SuppressLint("InlinedApi")
	private void loadOutLetData() {
		try {
			// Location must be read first: the URL below embeds deviceCurentLat and
			// deviceCurrentLong, which are "0" when nothing is stored.
			getCurrentLocation();
			String latLong = "&lat=" + deviceCurentLat + "&lng="
					+ deviceCurrentLong;
			String currency = LoginUserInfo.getCurrencyCode(getActivity());
			String language = LoginUserInfo.getUserLanguage(getActivity());
			String locationId = LoginUserInfo.getUserLocation(getActivity());
			// The GET URL is the merchant link plus a query string. With merchant id 42 and no
			// stored location it contains
			// "?merchant_id=42&lat=0&lng=0&location_id=…&currency=…&language=…&session_token=…". A
			// missing "merchant" object throws here, so no request is sent.
			dataRequestThread = new PostGetRequestAsyncThread(this, null,
					WebservicesLinks.getMarchentlLink(currentOutletJson
							.getJSONObject("merchant").getString("id"))
							+ "?merchant_id="
							+ currentOutletJson.getJSONObject("merchant")
									.getString("id") + latLong
							+ "&location_id=" + locationId + "&currency="
							+ currency + "&language=" + language
							+ "&session_token="
							+ LoginUserInfo.getSessionToken(getActivity()),
					FRAGMENT_OUTLET_DETAIL_THREAD);
			int currentApiVersion = Build.VERSION.SDK_INT;
			// From Honeycomb on, the thread pool executor lets this request run next to other
			// AsyncTasks instead of waiting in the serial queue. Older versions already run tasks
			// in parallel with execute.
			if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				dataRequestThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				dataRequestThread.execute((Void[]) null);
			}
			// The spinner is hidden again in onThreadCompleted, or in the catch below if building
			// the request failed.
			if (progreesBarLoading != null) {
				progreesBarLoading.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			if (progreesBarLoading != null) {
				progreesBarLoading.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Coordinates are stored as strings under "latitude" and "longitude". A missing key keeps the
	 * "0" default, which the map click treats as unknown.
	 */
	private void getCurrentLocation() {
		try {
			deviceCurentLat = entertainerPrefs.getString("latitude",
					"0");
			deviceCurrentLong = entertainerPrefs.getString("longitude",
					"0");

		} catch (Exception ex) {

		}
	}

	// ///////////////////////////////////
	// broadcast for updating currency
	// ///////////////////////////////////

	@Override
	public void onHiddenChanged(boolean hidden) {
		// A hidden fragment in a tab stack stops listening, so a currency change does not reload a
		// screen nobody sees. Showing it registers the receiver again, but it does not reload by
		// itself.
		if (hidden) {
			try {
				getActivity().unregisterReceiver(updateOfferBroadcastListener);
			} catch (Exception ex) {
			}
		} else {
			try {
				getActivity()
						.registerReceiver(
								updateOfferBroadcastListener,
								new IntentFilter(
										"com.zalmefen.sabbentertainer.currency.change"));
			} catch (Exception ex) {

			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * On a currency change the whole merchant detail is fetched again, so offer data and prices
	 * come back in the new currency from the server.
	 */
	BroadcastReceiver updateOfferBroadcastListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent ints) {
			try {
				loadOutLetData();
			} catch (Exception ex) {

			}
		}
	};

	// ///////////////////////
	// end of broadcast for updating currency
	// ///////////////////////

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Root of the inflated layout. setScreensViews looks up every view below from it.
	 */
	private View view;
	// map image button
	private ImageView ivMap;
	// Back button for home fragment
	private ImageView btnBack;
	private TextView textViewMarcentName;
	private TextView textViewMarcentDistance;
	private TextView textViewOutletArea;
	private TextView textViewOutletTitle;
	private TextView textViewOutletHotalTitle;
	private TextView textViewHotalName;
	private TextView textViewOutletMall;
	private TextView textViewHotalMallName;
	private TextView textViewProductsContains;
	private TextView textViewMarcentOutletDisc;
	private TextView textViewMarchentHumanLocation;
	// image for marchent logo
	private ImageView imageViewMarchentIcon;
	// view pager for hero images
	private ViewPager swapPagerHeroImages;
	// relative layout conrainer pager hero images
	private RelativeLayout rlPagerContainer;
	// indicator for pager hero images
	private CirclePageIndicatorWhite indicatorSwapPagerHeroImages;

	/**
	 * Shown by showOuttLetOffers when no offer could be grouped, and hidden otherwise.
	 */
	private RelativeLayout layoutNoOffer;
	private ProgressBar progreesBarLoading;

	// list and buttons for other locations dialog
	private ListView otherOutletsListView;
	/**
	 * onClick compares the clicked view with these dialog fields by identity, so they must point
	 * at the views of the dialog currently open.
	 */
	private Button dialogOutletsDoneButton;

	// close imageview for other locations
	private ImageView dialogOutletsCloseImageView;

	// image view for popup other locations dialog
	private ImageView ivOthersLocations;
	// image view for menu
	private ImageView ivMarcentOutletMenu;
	private ImageView ivMarcentOutletPhone;
	private TextView textViewHeaderTitle;
	// layout container for offers views items
	private LinearLayout layoutOffersItemsContainer;
	// image view to show more for description
	private ImageView imageViewMarcentOutletDisc;
	private ImageView imageViewAddToFav;
	private Button btnMarcentOutletEmail;
	private Button btnMarchantOutletWeb;
	private Button btnBookingLink;
	private LinearLayout llUber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without attaching to the container, because the fragment manager adds the view
		// itself.
		view = inflater.inflate(R.layout.fragment_outlet_detail, container,
				false);
		setScreensViews(view);
		return view;
	}

	/**
	 * Only looks up views, sets icons and wires click listeners. Data is filled in later by
	 * setScreenViewsValues and processMrachentDeailThread.
	 */
	private void setScreensViews(View view) {
		// set text views
		btnBack = (ImageView) view.findViewById(R.id.imagebtn_header_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setImageResource(R.drawable.back_button);
		btnBack.setOnClickListener(this);
		// set no offer view
		layoutNoOffer = (RelativeLayout) view
				.findViewById(R.id.layout_no_outlet_offer);

		textViewHeaderTitle = (TextView) view
				.findViewById(R.id.textview_header_title);
		textViewMarcentName = (TextView) view
				.findViewById(R.id.textview_outlet_deatil_marchent_name);

		textViewMarcentDistance = (TextView) view
				.findViewById(R.id.textview_marchent_distance);
		textViewOutletArea = (TextView) view
				.findViewById(R.id.textview_area_outlet);
		textViewOutletTitle = (TextView) view
				.findViewById(R.id.textview_area_title);
		textViewOutletHotalTitle = (TextView) view
				.findViewById(R.id.textview_hotal_title);
		textViewHotalName = (TextView) view
				.findViewById(R.id.textview_hotal_outlet);
		textViewOutletMall = (TextView) view
				.findViewById(R.id.textview_mall_title);
		textViewHotalMallName = (TextView) view
				.findViewById(R.id.textview_mall_outlet);

		textViewProductsContains = (TextView) view
				.findViewById(R.id.textView_oconn_down);

		rlPagerContainer = (RelativeLayout) view
				.findViewById(R.id.rl_mercht_pager_cont);

		// text view for marchent name; distance human location
		textViewMarchentHumanLocation = (TextView) view
				.findViewById(R.id.textview_human_location);
		// text view name for outlet description
		textViewMarcentOutletDisc = (TextView) view
				.findViewById(R.id.text_view_marchent_disc);
		imageViewMarcentOutletDisc = (ImageView) view
				.findViewById(R.id.imageview_marchent_detail_more);
		imageViewAddToFav = (ImageView) view
				.findViewById(R.id.imagebtn_header_right);
		// The selector drawable shows the favourite state through setSelected.
		// setScreenViewsValues and the favourite click toggle that state.
		imageViewAddToFav.setImageResource(R.drawable.selector_favourite_iamgeview);
		imageViewAddToFav.setSelected(false);
		imageViewAddToFav.setVisibility(View.VISIBLE);
		imageViewAddToFav.setOnClickListener(this);
		// click listeners
		imageViewMarcentOutletDisc.setOnClickListener(this);
		// image view logo for marchent
		imageViewMarchentIcon = (ImageView) view
				.findViewById(R.id.imageview_outlet_detail_icon);
		// set progress bar
		progreesBarLoading = (ProgressBar) view
				.findViewById(R.id.progressbar_loading);
		// set layout conatiner of offers items views
		layoutOffersItemsContainer = (LinearLayout) view
				.findViewById(R.id.layout_marchent_offers_container);

		// set the progress loading dialog

		progressDialog = new Dialog(getActivity(), R.style.dialog_style_simple);
		// Built once and reused. onDoneTextChnaged shows it while a redeem request runs, and
		// onThreadCompleted dismisses it.
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.layout_progress_dialog);

		// set images pager and indicator
		swapPagerHeroImages = (ViewPager) view
				.findViewById(R.id.pager_merc_detail);
		indicatorSwapPagerHeroImages = (CirclePageIndicatorWhite) view
				.findViewById(R.id.indicator_marchet_detail);

		setUpHerosImageClickListener();

		// set menu and phone images
		ivMarcentOutletPhone = (ImageView) view.findViewById(R.id.iv_call);
		ivMarcentOutletPhone.setOnClickListener(this);
		ivMarcentOutletMenu = (ImageView) view.findViewById(R.id.iv_menu);
		ivMarcentOutletMenu.setOnClickListener(this);
		// The menu button stays hidden until the detail reply contains a non-empty pdf_url.
		ivMarcentOutletMenu.setVisibility(View.GONE);
		// email button
		btnMarcentOutletEmail = (Button) view.findViewById(R.id.btn_email);
		btnMarcentOutletEmail.setOnClickListener(this);
		// web button
		btnMarchantOutletWeb = (Button) view.findViewById(R.id.btn_web);
		btnMarchantOutletWeb.setOnClickListener(this);

		btnBookingLink = (Button) view.findViewById(R.id.btn_booking_link);
		btnBookingLink.setOnClickListener(this);

		llUber = (LinearLayout) view.findViewById(R.id.ll_uber_booking);
		llUber.setOnClickListener(this);

		// Applies the asset font to the two ride estimate labels. A missing asset only leaves the
		// default font.
		try {
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/clain_pro_font.ttf");
			((TextView) llUber.findViewById(R.id.tv_uber_time)).setTypeface(tf);
			((TextView) llUber.findViewById(R.id.tv_uber_price)).setTypeface(tf);
		} catch (Exception ex) {

		}
		// set click for map
		ivMap = (ImageView) view.findViewById(R.id.iv_map);
		ivMap.setOnClickListener(this);
		// set click listerne for other locatons
		ivOthersLocations = (ImageView) view
				.findViewById(R.id.iv_change_outlet_marchenct_location);
		ivOthersLocations.setOnClickListener(this);

	}

	private void setUpHerosImageClickListener() {
		// a touch that barely moves horizontally counts as a click on the pager
		swapPagerHeroImages.setOnTouchListener(new View.OnTouchListener() {
			// Tap detection for the pager: sens is the largest horizontal travel, in pixels, still
			// counted as a tap.
			float oldX = 0, newX = 0, sens = 8;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					newX = event.getX();
					// Example: down at x=100 and up at x=105 gives 5, below 8, so it is a tap and
					// opens the hero gallery. Up at x=130 gives 30, so it is a swipe. Returning
					// false for that swipe lets the pager keep handling it.
					if (Math.abs(oldX - newX) < sens) {
						v.performClick();
						pagerClicked();
						return true;
					} else {
						// Resets the positions after a swipe. The next down event sets oldX again
						// in any case.
						oldX = 0;
						newX = 0;
					}

					break;
				}
				return false;
			}
		});
	}

	/**
	 * While the detail request still runs, hero_urls may add more images, so the user is asked to
	 * wait instead of seeing a partial gallery.
	 */
	private void pagerClicked() {
		try {
			if (dataRequestThread != null
					&& dataRequestThread.getStatus() == AsyncTask.Status.RUNNING) {
				new DialogCommon(
						getActivity(),
						getResources().getString(
								R.string.loading_images)).show();
			} else {
				// With no images at all, the tap does nothing. Otherwise the gallery activity gets
				// the URL list and the header title as its caption.
				if (heroImagesStringArray.size() > 0) {
					Intent heroImagesActivity = new Intent(
							getActivity(),
							HeroImagesFragmentActivity.class);
					heroImagesActivity
							.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					heroImagesActivity.putExtra("hero_images",
							heroImagesStringArray);
					if (textViewHeaderTitle != null) {
						heroImagesActivity.putExtra("marchent_outlet_name",
								textViewHeaderTitle.getText().toString());
					} else {
						heroImagesActivity.putExtra("marchent_outlet_name", "");
					}
					startActivity(heroImagesActivity);
				}
			}
		}catch (Exception ex){

		}
	}

	/**
	 * Fills the screen from the passed outlet JSON before the network reply. Everything from the
	 * ids to the ride requests sits in one try block, so a missing key such as "lat" skips every
	 * later step in that block. The favourite check and pager setup below run anyway.
	 */
	private void setScreenViewsValues() {
		try {
			// The outlet id is read before anything else, because showOuttLetOffers and
			// setCurrentOutLet rely on it later.
			currentOutletID = currentOutletJson.getInt("id");
			if (currentOutletJson.has("merchant")) {
				currentMarchentID = currentOutletJson.getJSONObject("merchant")
						.getInt("id");
			}
			if (currentOutletJson.has("merchant_name")) {
				textViewHeaderTitle.setText(currentOutletJson
						.getString("merchant_name"));
			}
			if (currentOutletJson.has("name")) {
				textViewMarcentName.setText(currentOutletJson.getString("name"));
			}
			if (currentOutletJson.has("neighborhood")
					&& !currentOutletJson.getString("neighborhood").equals("")) {
				textViewOutletArea.setText(currentOutletJson
						.getString("neighborhood"));
			} else {
				// Without a neighbourhood only the title label is hidden. The value view keeps its
				// layout text.
				textViewOutletTitle.setVisibility(View.GONE);
			}
			if (currentOutletJson.has("hotel")
					&& !currentOutletJson.getString("hotel").equals("")) {
				textViewOutletHotalTitle.setVisibility(View.VISIBLE);
				textViewHotalName.setText(currentOutletJson.getString("hotel"));
			} else {
				textViewOutletHotalTitle.setVisibility(View.GONE);
			}
			if (currentOutletJson.has("mall")
					&& !currentOutletJson.getString("mall").equals("")) {
				textViewOutletMall.setVisibility(View.VISIBLE);
				textViewHotalMallName.setText(currentOutletJson.getString("mall"));
			} else {
				textViewOutletMall.setVisibility(View.GONE);
			}
			if (currentOutletJson.has("human_location")) {
				textViewMarchentHumanLocation.setText(currentOutletJson
						.getString("human_location"));
			}

			// Distance text gets an optional prefix. With cuisine "Italian" it reads "Italian, "
			// followed by the processor's distance; with no category text it is the distance
			// alone.
			String category = getTravelCusineCatogry();
			if (category.trim().equals("")) {
				textViewMarcentDistance.setText(tasksProcessor.getDistance(currentOutletJson));
			} else {
				textViewMarcentDistance
						.setText(String.format("%s, %s", category, tasksProcessor.getDistance(currentOutletJson)));
			}
			if (currentOutletJson.has("merchant")
					&& currentOutletJson.getJSONObject("merchant").has(
							"description")) {
				textViewMarcentOutletDisc.setText(currentOutletJson
						.getJSONObject("merchant").getString("description"));
			}
			// The merchant photo becomes the first hero image. Without it the whole pager area is
			// hidden, until processMrachentDeailThread finds more than one hero URL.
			if (currentOutletJson.has("merchant")
					&& currentOutletJson.getJSONObject("merchant").has(
							"photo_url")) {
				heroImagesStringArray.add(currentOutletJson
						.getJSONObject("merchant").getString("photo_url"));
			} else {
				rlPagerContainer.setVisibility(View.GONE);
			}

			if (currentOutletJson.has("merchant")
					&& currentOutletJson.getJSONObject("merchant").has(
							"logo_small_url")) {
				setImage(currentOutletJson.getJSONObject("merchant").getString(
						"logo_small_url"));
			} else if (currentOutletJson.has("merchant")
					&& currentOutletJson.getJSONObject("merchant").has(
							"logo_url")) {
				setImage(currentOutletJson.getJSONObject("merchant").getString(
						"logo_url"));
			}

			// Coordinates 0,0 disable the map button. getDouble throws when either key is missing,
			// which ends this block before the ride requests.
			double lat = currentOutletJson.getDouble("lat");
			double lng = currentOutletJson.getDouble("lng");
			if (lat == 0 && lng == 0) {
				ivMap.setEnabled(false);
			}
			// Travel merchants get the email button and no ride panel. Every other merchant starts
			// the ride price and time requests for this outlet's position.
			if (currentOutletJson.getJSONObject("merchant").has("category") && currentOutletJson.getJSONObject("merchant").get("category").equals("Travel")){
				btnMarcentOutletEmail.setVisibility(View.VISIBLE);
				llUber.setVisibility(View.GONE);
			}else {
				tasksProcessor.makeUberInfoCallRequest(lat, lng);
				tasksProcessor.makeUberTimeRequest();
			}
		} catch (Exception ex) {

		}
		// Kept in its own try so a failure above still leaves the favourite icon matching the
		// local database.
		try {
			// check marchent for fav
			isFavMarchent = dataBaseHandlerObj.checkMarchentFromFav(
					LoginUserInfo.getUserID(getActivity()),
					String.valueOf(currentMarchentID));
			if (isFavMarchent) {
				imageViewAddToFav.setSelected(true);
			} else {
				imageViewAddToFav.setSelected(false);
			}
		} catch (Exception ex) {

		}
		// hero images view pager
		heroImagesPagerAdaptor = new HeroPhotosPagerAdaptor(
				getChildFragmentManager());
		// The adapter holds the same list object as heroImagesStringArray. Later additions in
		// processMrachentDeailThread show up after notifyDataSetChanged. That method uses this
		// adapter, so it must be created here even when the block above failed.
		heroImagesPagerAdaptor.setHeroImagesArray(heroImagesStringArray);
		swapPagerHeroImages.setAdapter(heroImagesPagerAdaptor);
		swapPagerHeroImages.setCurrentItem(0);
		swapPagerHeroImages.setOffscreenPageLimit(1);
		indicatorSwapPagerHeroImages.setViewPager(swapPagerHeroImages);
		// The indicator stays invisible while there is at most one image.
		// processMrachentDeailThread shows it when the list grows past one.
		indicatorSwapPagerHeroImages.setVisibility(View.INVISIBLE);
		indicatorSwapPagerHeroImages.setCurrentItem(0);
		heroImagesPagerAdaptor.notifyDataSetChanged();
	}

	private void setImage(String imageUrl) {

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The launcher icon is shown for an empty or failing URL. RGB_565 uses two bytes per pixel
		// instead of four, and the 300 ms fade softens the swap into the loaded logo.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
		imageLoader.displayImage(imageUrl, imageViewMarchentIcon, options);
	}

	private String getTravelCusineCatogry() {

		String s = "";
		try {
			// Picks the prefix for the distance text. A Travel category with a non-empty
			// digital_section comes first, then a non-empty cuisine, then the literal "Services"
			// category; otherwise the result is empty. A missing "category" key throws on the
			// first test, so the result is empty even when a cuisine exists.
			if (currentOutletJson.getJSONObject("merchant").getString("category").contains("Travel")
					&& currentOutletJson.getJSONObject("merchant").has("digital_section")
					&& !currentOutletJson.getJSONObject("merchant").getString("digital_section").equals(""))
				s = currentOutletJson.getJSONObject("merchant").getString("digital_section");
			else if (currentOutletJson.getJSONObject("merchant").has("cuisine")
					&& !currentOutletJson.getJSONObject("merchant").getString("cuisine").equals(""))
				s = currentOutletJson.getJSONObject("merchant").getString("cuisine");
			else if (currentOutletJson.getJSONObject("merchant").has("category")
					&& currentOutletJson.getJSONObject("merchant").getString("category").equals("Services")) {
				s = currentOutletJson.getJSONObject("merchant").getString("category");
			}
		} catch (Exception ex) {
		}

		return s;
	}

	@Override
	public void onClick(View clickedView) {
		// Each branch below matches the clicked view by identity against a field, so dialog
		// buttons created later are handled here too.
		if (clickedView == btnBack) {
			try {
				EntertainerAppClass.getFragmentTabInstance().onRemoveFragment(
						this, "outlet_detail", selectedCurrentTab);
				getActivity()
						.findViewById(R.id.radiogroup_tabs)
						.setBackgroundResource(R.drawable.navigationbar_bg);
			} catch (Exception ex) {

			}

		} else if (clickedView == ivOthersLocations) {

			// The outlet list exists only after the detail request has finished, so the picker
			// waits until then and shows a short toast instead.
			if (dataRequestThread.getStatus() == AsyncTask.Status.FINISHED) {
				try {
					dialogOtherOutlets = new Dialog(getActivity(),
							R.style.dialog_style_animation);
					dialogOtherOutlets.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogOtherOutlets
							.setContentView(R.layout.layout_popup_other_locations);
					// The adapter receives the merchant category, or an empty string when the
					// reply has none.
					if (marchentJsonObj.has("category")) {
						otherOutletsListAdap = new AdaptorOtherLocatoionsListview(
								getActivity(),
								outletsJsonAray,
								marchentJsonObj
										.getString("category"));
					} else {
						otherOutletsListAdap = new AdaptorOtherLocatoionsListview(
								getActivity(),
								outletsJsonAray, "");
					}
					otherOutletsListView = (ListView) dialogOtherOutlets
							.findViewById(R.id.listview_other_locations);

					otherOutletsListView.setAdapter(otherOutletsListAdap);

					dialogOutletsCloseImageView = (ImageView) dialogOtherOutlets
							.findViewById(R.id.imageview_close_popup_other_locations);
					dialogOutletsCloseImageView.setOnClickListener(this);

					dialogOutletsDoneButton = (Button) dialogOtherOutlets
							.findViewById(R.id.btn_done);
					dialogOutletsDoneButton.setOnClickListener(FragmentOutletDetail.this);

					otherOutletsListView.setOnItemClickListener(this);
					dialogOtherOutlets.show();
				} catch (Exception ex) {

				}
				try {
					FlurryAgent
							.logEvent("ScreenMerchantOutletsPicker");
					FlurryAgent
							.logEvent("EventMerchantOutletChanged");
				} catch (Exception ex) {

				}
			} else {
				Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_SHORT)
						.show();
			}

		} else if (clickedView == dialogOutletsCloseImageView) {
			dialogOtherOutlets.dismiss();
		} else if (clickedView == dialogOutletsDoneButton) {
			// Nothing changes when the picked index equals the current one. A negative selection
			// keeps the old index, but the id is still re-read and the screen redrawn.
			if (otherOutletsListAdap.getSelectedOutlet() != currentOutlet) {
				try {
					int seletedLoc = otherOutletsListAdap.getSelectedOutlet();
					if (seletedLoc >= 0) {
						currentOutlet = otherOutletsListAdap.getSelectedOutlet();
					}
					currentOutletID = outletsJsonAray
							.getJSONObject(currentOutlet).getInt("id");
					setCurrentOutletAndOffers();
				} catch (Exception ex) {

				}
			}

			dialogOtherOutlets.dismiss();
		} else if (clickedView == imageViewMarcentOutletDisc) {
			// Toggles between the collapsed two-line description and a 100-line limit, which in
			// practice shows all of it.
			isTextExpanded = !isTextExpanded;
			if (isTextExpanded) {
				textViewMarcentOutletDisc.setMaxLines(100);
				// log description expanded
				try {
					FlurryAgent
							.logEvent("EventMerchantDescriptionShown");
				} catch (Exception ex) {

				}
			} else {
				textViewMarcentOutletDisc.setMaxLines(2);
			}
		} else if (clickedView == imageViewAddToFav) {
			try {
				// The icon and flag change first; database errors are swallowed afterwards, so the
				// icon can show a state that was not stored.
				if (isFavMarchent) {
					imageViewAddToFav.setSelected(false);
					isFavMarchent = false;
					dataBaseHandlerObj
							.removeMarchentFromFav(
									LoginUserInfo
											.getUserID(getActivity()),
									String.valueOf(currentMarchentID));
					// log flurry for favourite removed
					try {
						FlurryAgent
								.logEvent("EventMerchantFavouriteRemoved");
					} catch (Exception ex) {

					}

				} else {
					imageViewAddToFav.setSelected(true);
					isFavMarchent = true;
					dataBaseHandlerObj
							.addMarchentToFav(
									Integer.valueOf(LoginUserInfo
											.getUserID(getActivity())),
									currentMarchentID);
					// log flurry for favourite added
					try {
						FlurryAgent
								.logEvent("EventMerchantFavouriteAdded");
					} catch (Exception ex) {

					}

					// Adding a favourite also stores the outlet JSON as a local outlet row,
					// through insertOutletIntoDb, under the user's location.
					JSONArray temJsonArray = new JSONArray();
					temJsonArray.put(currentOutletJson);
					insertOutletIntoDb(temJsonArray);
				}
				// Sent after both adding and removing, so other screens that listen for this
				// action can refresh their favourites.
				Intent broadCastIntent = new Intent(
						"com.zalmefen.sabbentertainer.fav");
				getActivity().sendBroadcast(broadCastIntent);
			} catch (Exception ex) {

			}

		} else if (clickedView == ivMarcentOutletPhone) {
			showCallDialog();
			// Log flurry for call outlet
			try {
				FlurryAgent
						.logEvent("EventMerchantExitToCall");
			} catch (Exception ex) {

			}
		} else if (clickedView == ivMap) {
			try {
				FlurryAgent.logEvent("ScreenOutletDirectionsMap");
			} catch (Exception ex) {

			}
			// The map needs a connection and a stored location. With both coordinates still "0"
			// the user is asked to wait for the location.
			if (ConnectionDetector.checkInternetConnection(getActivity())) {
				if (deviceCurentLat.equals("0") && deviceCurrentLong.equals("0")) {
					new DialogCommon(getActivity(), getResources().getString(R.string.please_wait_loading_location)).show();
				} else {
					tasksProcessor.openMapForAndroid(getActivity(), outletsJsonAray, deviceCurentLat, deviceCurrentLong, currentOutlet, currentOutletJson);
				}
			} else {
				new DialogCommon(getActivity(), getActivity().getResources().getString(R.string.connection_down)).show();
			}
		} else if (clickedView == ivMarcentOutletMenu) {
			try {
				// The menu PDF opens inside a web view through an online document viewer, with the
				// outlet name as title.
				if (marchentJsonObj != null && marchentJsonObj.has("pdf_url")) {
					WebviewDialog pdfView = new WebviewDialog(getActivity());
					pdfView.setTitle(textViewMarcentName.getText().toString());
					pdfView.loadPage("http://docs.google.com/gview?embedded=true&url=" + marchentJsonObj.getString("pdf_url"));
					pdfView.show();
				}
			} catch (Exception ex) {

			}

		} //handle Uber
		else if (clickedView == llUber){
			try {
				if (tasksProcessor.isGPSEnabled()){
					double lat = currentOutletJson.getDouble("lat");
					double lng = currentOutletJson.getDouble("lng");
					tasksProcessor.handleUberClick(lat, lng,currentOutletJson.getString("name"));
				}
			}catch (Exception e){

			}
		}else if (clickedView == btnMarcentOutletEmail) {
			try {
				try {
					// The recipient is the selected outlet's email when the outlet list has
					// arrived, otherwise the passed outlet's email. A device without a mail app
					// raises ActivityNotFoundException, which is swallowed.
					if (outletsJsonAray != null && outletsJsonAray.length() > 0) {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.travel_inquery));
						emailIntent.putExtra(Intent.EXTRA_TEXT, "");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{outletsJsonAray.getJSONObject(currentOutlet).getString("email")});
						startActivity(emailIntent);
					} else {
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[]{currentOutletJson.getString("email")});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.travel_inquery));
						emailIntent.putExtra(Intent.EXTRA_TEXT, "");
						startActivity(emailIntent);
					}

				} catch (ActivityNotFoundException ex) {

				}
			} catch (Exception ex) {

			}

		} else if (clickedView == btnMarchantOutletWeb) {
			try {
				if (marchentJsonObj.has("website") && !marchentJsonObj.getString("website").equals("")) {
					WebviewDialog pdfView = new WebviewDialog(getActivity());
					pdfView.setTitle(textViewMarcentName.getText().toString());
					pdfView.loadPageFromHttp(marchentJsonObj.getString("website"));
					pdfView.show();
				}
			} catch (Exception ex) {

			}

		}
	}

	/**
	 * Once the reply arrives, the merchant-level name, description and small logo replace what the
	 * passed outlet JSON showed.
	 */
	private void setScreenViewsWithOffers() {
		try {
			if (marchentJsonObj.has("name")) {
				textViewHeaderTitle.setText(marchentJsonObj.getString("name"));
			}
			if (marchentJsonObj.has("description")) {
				textViewMarcentOutletDisc.setText(marchentJsonObj
						.getString("description"));
			}
			if (marchentJsonObj.has("logo_small_url")) {
				setImage(marchentJsonObj.getString("logo_small_url"));
			}
		} catch (Exception ex) {

		}
		try {
			// The outlet picker button is enabled only when the merchant has more than one outlet.
			if (outletsJsonAray.length() > 1) {
				ivOthersLocations.setEnabled(true);
				ivOthersLocations.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {

		}

		layoutOffersItemsContainer.clearFocus();
		showOuttLetOffers();
	}

	/**
	 * Rebuilds the offers list from scratch. Offers are grouped, and each group is drawn as a
	 * header, then the rows usable here, then the redeemed rows, then the rows not valid at this
	 * outlet. With offersJsonAray still null nothing is drawn and layoutNoOffer is left as it was.
	 */
	private void showOuttLetOffers() {
		layoutOffersItemsContainer.removeAllViews();
		if (offersJsonAray != null) {
			boolean flagHasOffer = false;
			offersSkusGroupsMap = new HashMap<String, ArrayList<JSONObject>>();
			keysArrayList = new ArrayList<String>();
			// flagHasOffer turns true once any array entry is a JSON object; makeGroupsOfOffers
			// catches its own failures.
			for (int i = 0; i < offersJsonAray.length(); i++) {
				try {
					makeGroupsOfOffers(offersJsonAray.getJSONObject(i));
					flagHasOffer = true;
				} catch (Exception ex) {

				}
			}

			ArrayList<JSONObject> timesRedeemedOffers = new ArrayList<JSONObject>();
			ArrayList<JSONObject> noLocationIndpOffers = new ArrayList<JSONObject>();
			// keysArrayList keeps first-seen order, so groups appear in the order their first
			// offer had in the reply.
			for (int j = 0; j < keysArrayList.size(); j++) {
				addTitleTextView(keysArrayList.get(j));
				ArrayList<JSONObject> tempOffersArrayList = offersSkusGroupsMap
						.get(keysArrayList.get(j));
				timesRedeemedOffers.clear();
				noLocationIndpOffers.clear();
				for (int k = 0; k < tempOffersArrayList.size(); k++) {
					// check for offer avilabel at this location or not
					try {
						// An offer without "outlet_ids" throws here and is skipped entirely. An
						// empty list counts as valid at every outlet.
						JSONArray tmpJsonArray = tempOffersArrayList.get(k)
								.getJSONArray("outlet_ids");
						boolean outletHasOffer = false;
						if (tmpJsonArray != null && tmpJsonArray.length() > 0) {
							for (int i = 0; i < tmpJsonArray.length(); i++) {
								if (tmpJsonArray.getInt(i) == currentOutletID) {
									outletHasOffer = true;
									break;
								}
							}
						} else {
							// Empty outlet list: the offer is treated as available here.
							outletHasOffer = true;
						}
						if (outletHasOffer == true) {
							// Redeemability "1" or "2": draw the remaining copies now and queue
							// the used copies to be drawn after all available rows of the group.
							if (tempOffersArrayList.get(k)
									.getString("redeemability").equals("2")
									|| tempOffersArrayList.get(k)
											.getString("redeemability")
											.equals("1")) {
								int offerQty = tempOffersArrayList.get(k)
										.getInt("quantity_display");
								int timesRedeemed = tempOffersArrayList.get(k)
										.getInt("times_redeemed");
								// Example: quantity_display 3 and times_redeemed 1 give 2 normal
								// rows and 1 redeemed row. A negative difference draws no normal
								// rows.
								int redeemableOfers = offerQty - timesRedeemed;
								addRedeemableLockedOffers(
										tempOffersArrayList.get(k),
										redeemableOfers, k, keysArrayList.get(j));
								// Redeemed rows never exceed the quantity. quantity 2 with
								// times_redeemed 5 queues just 2.
								if (timesRedeemed > offerQty) {
									for (int i = 0; i < offerQty; i++) {
										timesRedeemedOffers
												.add(tempOffersArrayList.get(k));
									}
								} else {
									for (int i = 0; i < timesRedeemed; i++) {
										timesRedeemedOffers
												.add(tempOffersArrayList.get(k));
									}
								}
							} else {
								// Any other redeemability, such as "0" or "3", draws
								// quantity_display rows with no redeemed count.
								int offerQty = tempOffersArrayList.get(k)
										.getInt("quantity_display");
								addRedeemableLockedOffers(
										tempOffersArrayList.get(k), offerQty, k,
										keysArrayList.get(j));
							}
						} else if (outletHasOffer == false) {
							// Offers limited to other outlets are queued and drawn greyed at the
							// end of the group.
							noLocationIndpOffers.add(tempOffersArrayList.get(k));
						}
					} catch (Exception ex) {

					}

				}
				// The copies are drawn only after every available row of the group, which keeps
				// usable offers on top.
				for (int i = 0; i < timesRedeemedOffers.size(); i++) {
					addRedeemedOffers(timesRedeemedOffers.get(i));
				}

				for (int i = 0; i < noLocationIndpOffers.size(); i++) {
					addNotValidOffer(noLocationIndpOffers.get(i));
				}
			}

			// The empty-state layout is shown only when not one offer entry could be grouped.
			if (flagHasOffer == false) {
				layoutNoOffer.setVisibility(View.VISIBLE);
			} else {
				layoutNoOffer.setVisibility(View.GONE);
			}
		}

	}

	private void makeGroupsOfOffers(JSONObject jsonObject) {

		try {
			// The group key is the first product name when both product_sku and product_name exist
			// and the SKU list is non-empty. Otherwise it is a single space, which still gets a
			// header with a blank title.
			if (jsonObject.has("product_sku")
					&& jsonObject.has("product_name")) {
				JSONArray productsSkus = jsonObject.getJSONArray("product_sku");
				if (productsSkus.length() > 0) {
					addOfferToSkusGroups(jsonObject, jsonObject.getJSONArray(
							"product_name").getString(0));
				} else {
					addOfferToSkusGroups(jsonObject, " ");
				}
			} else {
				addOfferToSkusGroups(jsonObject, " ");
			}
		} catch (Exception ex) {

		}

	}

	private void addOfferToSkusGroups(JSONObject tmpOfferJsonObj,
			String productName) {
		// HashMap iteration order is undefined, so each new key is also appended to keysArrayList
		// to keep display order. Both structures must be reset together, as showOuttLetOffers
		// does.
		if (offersSkusGroupsMap.containsKey(productName)) {
			offersSkusGroupsMap.get(productName).add(tmpOfferJsonObj);
		} else {
			ArrayList<JSONObject> tmpArryList = new ArrayList<JSONObject>();
			tmpArryList.add(tmpOfferJsonObj);
			offersSkusGroupsMap.put(productName, tmpArryList);
			keysArrayList.add(productName);
		}
	}

	private void addRedeemableLockedOffers(JSONObject jsonObject, int offerQty,
			int childItemId, String groupId) {
		// One row per copy. Each row gets the same group key and index k, so all copies open the
		// same offer. Zero or a negative count draws nothing, and a failure stops the remaining
		// copies.
		for (int i = 0; i < offerQty; i++) {
			try {

				View offerItem = layoutInflator.inflate(
						R.layout.layout_out_offer_item, null, false);
				TextView textViewOferName = (TextView) offerItem
						.findViewById(R.id.textview_offer_name);
				TextView textViewOferDateTime = (TextView) offerItem
						.findViewById(R.id.textview_offers_redeem_date_time);
				ImageView imageviewCategoryIcon = (ImageView) offerItem
						.findViewById(R.id.imageview_offer_item_catogory_icon);
				if (jsonObject.has("name")) {
					textViewOferName.setText(jsonObject.getString("name"));
				}
				textViewOferDateTime
						.setText(getValidityDate(jsonObject, VALIDATY_TYPE_ALL));
				setIconnsAndBackground(imageviewCategoryIcon, jsonObject);
				setClickLsitenrs(offerItem, childItemId, groupId);

				layoutOffersItemsContainer.addView(offerItem);
			} catch (Exception ex) {
				break;
			}
		}

	}

	/**
	 * The category icon is applied first and then replaced by the invalid icon and grey
	 * background. No click listener is set, so the row cannot be tapped.
	 */
	private void addNotValidOffer(JSONObject jsonObject) {
		try {

			View offerItem = layoutInflator.inflate(
					R.layout.layout_out_offer_item, null, false);
			TextView textViewOferName = (TextView) offerItem
					.findViewById(R.id.textview_offer_name);
			TextView textViewOferDateTime = (TextView) offerItem
					.findViewById(R.id.textview_offers_redeem_date_time);
			ImageView imageviewCategoryIcon = (ImageView) offerItem
					.findViewById(R.id.imageview_offer_item_catogory_icon);
			RelativeLayout layoutConatner = (RelativeLayout) offerItem
					.findViewById(R.id.layout_offer_item_view);

			if (jsonObject.has("name")) {
				textViewOferName.setText(jsonObject.getString("name"));
			}
			setIconnsAndBackground(imageviewCategoryIcon, jsonObject);
			layoutConatner.setBackgroundResource(R.drawable.offer_item_bg);
			imageviewCategoryIcon.setImageResource(R.drawable.icon_invalid_white);
			imageviewCategoryIcon.setBackgroundResource(R.drawable.offer_cat_drak_gry_bg);
			textViewOferDateTime.setText(getResources().getString(
					R.string.no_valid_at_this_loca));

			layoutOffersItemsContainer.addView(offerItem);
		} catch (Exception ex) {

		}
	}

	/**
	 * A check mark on a light blue background with the already-redeemed label. Like the invalid
	 * rows, these rows get no click listener.
	 */
	private void addRedeemedOffers(JSONObject jsonObject) {

		try {

			View offerItem = layoutInflator.inflate(
					R.layout.layout_out_offer_item, null, false);
			TextView textViewOferName = (TextView) offerItem
					.findViewById(R.id.textview_offer_name);
			TextView textViewOferDateTime = (TextView) offerItem
					.findViewById(R.id.textview_offers_redeem_date_time);
			ImageView imageviewCategoryIcon = (ImageView) offerItem
					.findViewById(R.id.imageview_offer_item_catogory_icon);
			RelativeLayout layoutConatner = (RelativeLayout) offerItem
					.findViewById(R.id.layout_offer_item_view);

			if (jsonObject.has("name")) {
				textViewOferName.setText(jsonObject.getString("name"));
			}
			setIconnsAndBackground(imageviewCategoryIcon, jsonObject);
			layoutConatner.setBackgroundResource(R.drawable.offer_redeemed_mask);
			imageviewCategoryIcon.setImageResource(R.drawable.check_mark);
			imageviewCategoryIcon.setBackgroundResource(R.drawable.offer_cat_light_blu_bg);
			textViewOferDateTime
					.setText(getValidityDate(jsonObject, VALIDATY_TYPE_REDEEMED));

			layoutOffersItemsContainer.addView(offerItem);
		} catch (Exception ex) {

		}
	}

	private void addTitleTextView(String prodcutName) {
		if (prodcutName != null) {
			try {
				// Each group header is two separator views: a blue "offer contained" label
				// followed by the product name.
				View offerGroupProdCont = layoutInflator.inflate(
						R.layout.layout_textview_sperator, null);
				((TextView) offerGroupProdCont).setText(getResources()
						.getString(R.string.offer_contained));
				((TextView) offerGroupProdCont).setTextColor(getResources()
						.getColor(R.color.color_standard_blue));
				layoutOffersItemsContainer.addView(offerGroupProdCont);

				View offerGroupTitle = layoutInflator.inflate(
						R.layout.layout_textview_sperator, null, false);
				((TextView) offerGroupTitle).setText(prodcutName);
				layoutOffersItemsContainer.addView(offerGroupTitle);
			} catch (Exception ex) {

			}
		}

	}

	private void setClickLsitenrs(View view, int currentGrouChildItem,
			String currentGroup) {
		// The tags carry the offer's index in its group and the group key. showRedeemDialog reads
		// them back to find the offer in offersSkusGroupsMap.
		view.setTag(R.id.offer_item_key, currentGrouChildItem);
		view.setTag(R.id.offer_group_key, currentGroup);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// With several outlets the user first confirms which outlet they are at. A
					// null outlet array throws and falls back to the direct dialog.
					if (outletsJsonAray.length() > 1) {
						showRedeemsMultipalePopups(v);
					} else {
						showRedeemDialog(v);
					}
				} catch (Exception ex) {
					showRedeemDialog(v);
				}

			}
		});

	}

	/**
	 * The prompt names the currently selected outlet. Dismissing it cancels; continuing opens the
	 * redeem dialog for the same offer.
	 */
	protected void showRedeemsMultipalePopups(View v) {
		try {
			dialoOutLetSelection = new Dialog(getActivity(),
					R.style.dialog_style_simple);
			dialoOutLetSelection.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialoOutLetSelection
					.setContentView(R.layout.layout_outlet_selection_popup);

			((TextView) dialoOutLetSelection
					.findViewById(R.id.textview_popup_outlet_name))
					.setText(outletsJsonAray.getJSONObject(currentOutlet)
							.getString("name"));
			TextView txtViewNot = ((TextView) dialoOutLetSelection
					.findViewById(R.id.textview_popup_not));
			txtViewNot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialoOutLetSelection.dismiss();
					} catch (Exception ex) {

					}

				}
			});
			TextView txtViewConinue = ((TextView) dialoOutLetSelection
					.findViewById(R.id.textview_popup_contniue));
			// The tags are copied onto the continue view because showRedeemDialog receives that
			// view, not the original row.
			txtViewConinue.setTag(R.id.offer_group_key,
					v.getTag(R.id.offer_group_key));
			txtViewConinue.setTag(R.id.offer_item_key,
					v.getTag(R.id.offer_item_key));
			txtViewConinue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialoOutLetSelection.dismiss();
					} catch (Exception ex) {

					}

					showRedeemDialog(v);

				}
			});

			dialoOutLetSelection.show();
		} catch (Exception ex) {

		}
	}

	private void showRedeemDialog(View v) {
		try {
			// Recovers the group index and key from the tags set by setClickLsitenrs. A missing
			// tag throws and no dialog opens.
			int clickedGroupItem = Integer.valueOf(v.getTag(R.id.offer_item_key)
				.toString());
			String groupKey = v.getTag(
					R.id.offer_group_key).toString();

			offerDilog = new OfferDetailDialog(
					getActivity(), clickedGroupItem, groupKey);
			offerDilog
					.setOnDoneButtonClickedListner(FragmentOutletDetail.this);
			offerDilog.setDialgBasicOfferInfor(
					marchentJsonObj,
					offersSkusGroupsMap.get(groupKey).get(clickedGroupItem));

			// The dialog style follows redeemability and type. "0" with type "2", or "0" with
			// is_purchased, gives the purchased lock and a valid-from date. Plain "0" gives a
			// lock. "1" shows the redeemed state. Anything else shows a valid-until date.
			if (offersSkusGroupsMap.get(groupKey).get(clickedGroupItem)
					.getString("redeemability").equals("0")
					&& offersSkusGroupsMap.get(groupKey).get(clickedGroupItem)
							.getString("type").equals("2")) {
				offerDilog.setDialogForLockPurcahsedIcon();
				offerDilog
						.setDialogOfferValidDate(
								getValidityDate(
										offersSkusGroupsMap.get(groupKey)
												.get(clickedGroupItem),
										VALIDATY_TYPE_ALL));
			} else if (offersSkusGroupsMap.get(groupKey).get(clickedGroupItem)
					.getString("redeemability").equals("0")
					&& offersSkusGroupsMap.get(groupKey).get(clickedGroupItem)
							.getBoolean("is_purchased")) {
				offerDilog.setDialogForLockPurcahsedIcon();
				offerDilog
						.setDialogOfferValidDate(
								getValidityDate(
										offersSkusGroupsMap.get(groupKey)
												.get(clickedGroupItem),
										VALIDATY_TYPE_ALL));

			} else if (offersSkusGroupsMap.get(groupKey).get(clickedGroupItem)
					.getString("redeemability").equals("0")) {
				offerDilog.setDialogForLockIcon();

			} else if (offersSkusGroupsMap.get(groupKey).get(clickedGroupItem)
					.getString("redeemability").equals("1")) {
				offerDilog
						.setDialogOfferValidDate(
								getValidityDate(
										offersSkusGroupsMap.get(groupKey)
												.get(clickedGroupItem),
										VALIDATY_TYPE_REDEEMED));
				offerDilog.setDialogForRedeemedOffer();
			} else {
				offerDilog
						.setDialogOfferValidDate(
								getValidityDate(
										offersSkusGroupsMap.get(groupKey)
												.get(clickedGroupItem),
										VALIDATY_TYPE_ALL));
			}
			try {
				offerDilog.setDialogOfferMarchentIcon(imageViewMarchentIcon
						.getDrawable());
				// The pin is read again right before it is handed to the dialog, in case it
				// changed since the fragment was created.
				getUserPinCode();
				offerDilog.setUserPinCode(userPin);
			} catch (Exception ex) {

			}
			offerDilog.show();
		} catch (Exception ex) {

		}
		// The analytics event runs outside the first try block, so it is logged even when the
		// dialog could not be built.
		try {
			FlurryAgent.logEvent("ScreenRedemptionCard");
		} catch (Exception ex) {
		}
	}

	private void setIconnsAndBackground(ImageView imageviewCategoryIcon,
			JSONObject offerJSon) {
		try {

			// The merchant category can list several names separated by commas. Every trimmed part
			// is tested, so the last recognised one wins: "Body, Kids" ends with the kids icon on
			// purple.
			String categoreisArray[] = marchentJsonObj.getString("category")
					.split(",");

			// Parts that match no name leave the icon unchanged.
			for (int j = 0; j < categoreisArray.length; j++) {
				String type = categoreisArray[j].trim();
				if (type.equals("Body")) { // set category for body

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_body_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_pnk_bg);
				} else if (type.equals("Sports")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.sport_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_green_bg);
				} else if (type.equals("Pleasure & Leisure")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_leisure_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_green_bg);
				} else if (type.equals("Pleasure")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_leisure_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_green_bg);
				} else if (type.equals("Leisure")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_leisure_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_green_bg);
				} else if (type.equals("Travel")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_travel_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_dark_brn_bg);
				} else if (type.equals("Restaurants & Bars")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_resturent_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_blue_bg);
				} else if (type.equals("Restaurants and Bars")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_resturent_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_blue_bg);
				} else if (type.equals("Kids")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_kids_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_purple_bg);
				} else if (type.equals("Services")) {

					imageviewCategoryIcon
							.setImageResource(R.drawable.offer_service_icon);
					imageviewCategoryIcon
							.setBackgroundResource(R.drawable.offer_cat_light_broun_bg);
				}

			}

			// Redeemability "3" and "0" override the category look with the member icon on yellow
			// or the unavailable icon on grey.
			if (offerJSon.getString("redeemability").equals("3")) {

				imageviewCategoryIcon.setImageResource(R.drawable.icon_white_member);
				imageviewCategoryIcon
						.setBackgroundResource(R.drawable.offer_cat_yellow_bg);
			}
			if (offerJSon.getString("redeemability").equals("0")) {

				imageviewCategoryIcon
						.setImageResource(R.drawable.icon_unavailable_white);
				imageviewCategoryIcon
						.setBackgroundResource(R.drawable.offer_cat_light_gray_bg);
			}

		} catch (OutOfMemoryError ex) {
		} catch (Exception ex) {

		}
	}

	private void setCurrentOutletAndOffers() {
		// The outlet fields are refreshed only when currentOutlet is inside the outlet array;
		// otherwise just the distance text is attempted. The offers are rebuilt in both cases,
		// using the updated currentOutletID.
		if (outletsJsonAray != null && outletsJsonAray.length() > currentOutlet) {
			try {
				if (outletsJsonAray.getJSONObject(currentOutlet).has("name")) {
					textViewMarcentName.setText(outletsJsonAray.getJSONObject(
							currentOutlet).getString("name"));
				}
				String category = getTravelCusineCatogry();
				if (category.trim().equals("")) {
					textViewMarcentDistance.setText(tasksProcessor.getDistance(outletsJsonAray
							.getJSONObject(currentOutlet)));
				} else {
					textViewMarcentDistance.setText(String.format("%s, %s",
							category, tasksProcessor.getDistance(outletsJsonAray
									.getJSONObject(currentOutlet))));
				}
				if (outletsJsonAray.getJSONObject(currentOutlet).has(
						"human_location")) {
					textViewMarchentHumanLocation.setText(outletsJsonAray
							.getJSONObject(currentOutlet).getString(
									"human_location"));
				}

			} catch (Exception ex) {

			}
			try {
			double lat = outletsJsonAray.getJSONObject(currentOutlet).getDouble(
					"lat");
			double lng = outletsJsonAray.getJSONObject(currentOutlet).getDouble(
					"lng");
			// Coordinates 0,0 disable the map for this outlet.
			if (lat == 0 && lng == 0) {
				ivMap.setEnabled(false);
			}
			}catch(Exception ex){

			}

		} else {
			try {
				textViewMarcentDistance.setText(String.format("%s, %s",
						getTravelCusineCatogry(), tasksProcessor.getDistance(outletsJsonAray
								.getJSONObject(currentOutlet))));
			} catch (Exception ex) {

			}
		}

		// Offer validity depends on currentOutletID, so the rows must be rebuilt after every
		// outlet change.
		showOuttLetOffers();
	}

	@Override
	public void onThreadCompleted(String result, int threadId) {

		// A null result means the request failed. Only the detail request shows a message for that
		// case.
		if (result != null) {
			if (threadId == FRAGMENT_OUTLET_DETAIL_THREAD) {
				processMrachentDeailThread(result);
			} else if (threadId == REDEEM_OFFER_TREAD) {
				try {
					JSONObject temopResp = new JSONObject(result);
					// A "code" field marks a failed redemption and carries the message shown to
					// the user.
					if (temopResp.has("code")) {
						new DialogCommon(getActivity(), temopResp.getString("message")).show();
						// Log flurry for redeeming failed
						FlurryAgent.logEvent("EventRedemptionFail");
					} else if (temopResp.has("redemption_code")) {
						// Log flurry for redeeming successfully
						try {
							FlurryAgent
									.logEvent("EventRedemptionSuccess");
						} catch (Exception ex) {

						}
						// After a success the detail is fetched again, so times_redeemed and the
						// row counts reflect the new redemption.
						loadOutLetData();

						offerDilog.setSuccessViewValues(temopResp
								.getString("redemption_code"));
						// Clearing the transaction id makes the next redemption start a new
						// transaction in onDoneTextChnaged instead of marking itself as a
						// re-attempt.
						offerDilog.setTransectionIDToNull();
						// Keeps a running count of successful redemptions in preferences, starting
						// from 0 when the key is absent.
						int existtCount = entertainerPrefs
								.getInt("redemption_count", 0);
						entertainerPrefs.edit()
								.putInt("redemption_count",
										existtCount + 1).commit();
					} else {
						// A reply with neither field closes the redeem dialog without a message.
						if (offerDilog != null) {
							offerDilog.cancel();
						}
					}
				} catch (Exception ex) {

				}

			}
		} else {
			// A failed detail request leaves the local outlet data on screen and shows the
			// connection-down text in the products label.
			if (threadId == FRAGMENT_OUTLET_DETAIL_THREAD) {
				textViewProductsContains.setVisibility(View.VISIBLE);
				textViewProductsContains.setText(getResources().getString(
						R.string.connection_down));
			}
		}
		// The spinner and progress dialog are hidden after either branch, so both detail and
		// redeem requests end the loading state.
		if (progreesBarLoading != null) {
			progreesBarLoading.setVisibility(View.GONE);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void processMrachentDeailThread(String result) {
		// get all offers for outlet
		try {
			// The whole reply is parsed inside one try block. Missing "outlets" or "offers" ends
			// processing before the hero images, outlet index and offers are updated.
			marchentJsonObj = new JSONObject(result);
			// A "customer" object in the reply updates the stored member information.
			if (marchentJsonObj.has("customer")) {
				processUserInfo(marchentJsonObj);
			}

			// Travel merchants get the email button and, when a website is given, the web button.
			// Other merchants show the menu only for a non-empty pdf_url.
			if (marchentJsonObj.has("category")
					&& marchentJsonObj.get("category").equals("Travel")) {
				btnMarcentOutletEmail.setVisibility(View.VISIBLE);
				if (marchentJsonObj.has("website") && !marchentJsonObj.getString("website").equals("")) {
					btnMarchantOutletWeb.setVisibility(View.VISIBLE);
					btnMarchantOutletWeb.setEnabled(true);
				} else {
					btnMarchantOutletWeb.setVisibility(View.GONE);
					btnMarchantOutletWeb.setEnabled(false);
				}
			} else if (marchentJsonObj.has("pdf_url")
					&& !marchentJsonObj.getString("pdf_url").equals("")) {
				ivMarcentOutletMenu.setEnabled(true);
				ivMarcentOutletMenu.setVisibility(View.VISIBLE);
			} else {
				ivMarcentOutletMenu.setVisibility(View.INVISIBLE);
			}

			// Both arrays are replaced on every reply, including the reload after a redemption or
			// currency change.
			outletsJsonAray = marchentJsonObj.getJSONArray("outlets");
			offersJsonAray = marchentJsonObj.getJSONArray("offers");

			if (marchentJsonObj.has("hero_urls")) {
				JSONArray tempImagesJsonArray = marchentJsonObj
						.getJSONArray("hero_urls");
				if (tempImagesJsonArray != null) {
					for (int i = 0; i < tempImagesJsonArray.length(); i++) {
						// Duplicate URLs are skipped, so repeated reloads and the merchant photo
						// added earlier do not repeat pages.
						if (!heroImagesStringArray.contains(tempImagesJsonArray.getString(i)))
						heroImagesStringArray.add(tempImagesJsonArray
								.getString(i));
					}
				}

				heroImagesPagerAdaptor.setHeroImagesArray(heroImagesStringArray);
				heroImagesPagerAdaptor.notifyDataSetChanged();
				// The pager area and indicator appear only with two or more images. A single image
				// keeps the visibility setScreenViewsValues chose.
				if (heroImagesStringArray.size() > 1) {
					rlPagerContainer.setVisibility(View.VISIBLE);
					indicatorSwapPagerHeroImages.setVisibility(View.VISIBLE);
				}
			}
			// The index must match currentOutletID before the offers and outlet-dependent handlers
			// use currentOutlet.
			setCurrentOutLet();
			setScreenViewsWithOffers();

			// For favourites the selected outlet's fields are taken from the fresh reply, and the
			// distance prefix comes only from the merchant's digital_section.
			if (fragmentType.equals("favourite")) {
				// check and update merchent name in all fields of merchent
				JSONObject currentTmepOutletJson = outletsJsonAray
						.getJSONObject(currentOutlet);
				if (currentTmepOutletJson.has("name")) {
					textViewMarcentName.setText(currentTmepOutletJson
							.getString("name"));

				}
				if (currentTmepOutletJson.has("neighborhood")
						&& !currentTmepOutletJson.getString("neighborhood")
								.equals("")) {
					textViewOutletTitle.setVisibility(View.VISIBLE);
					textViewOutletArea.setText(currentTmepOutletJson
							.getString("neighborhood"));
				} else {
					textViewOutletTitle.setVisibility(View.GONE);
				}
				if (currentTmepOutletJson.has("hotel")
						&& !currentTmepOutletJson.getString("hotel").equals("")) {
					textViewOutletHotalTitle.setVisibility(View.VISIBLE);
					textViewHotalName.setText(currentTmepOutletJson
							.getString("hotel"));
				} else {
					textViewOutletHotalTitle.setVisibility(View.GONE);
				}
				if (currentTmepOutletJson.has("mall")
						&& !currentTmepOutletJson.getString("mall").equals("")) {
					textViewOutletMall.setVisibility(View.VISIBLE);
					textViewHotalMallName.setText(currentTmepOutletJson
							.getString("mall"));
				} else {
					textViewOutletMall.setVisibility(View.GONE);
				}
				if (currentTmepOutletJson.has("human_location")) {
					textViewMarchentHumanLocation
							.setText(currentTmepOutletJson
									.getString("human_location"));
				}

				// Unlike getTravelCusineCatogry, cuisine and category are not considered here.
				String category = "";
				if (marchentJsonObj.has("digital_section")) {
					category = marchentJsonObj.getString("digital_section");
				}
				if (category.trim().equals("")) {
					textViewMarcentDistance.setText(tasksProcessor.getDistance(currentTmepOutletJson));
				} else {
					textViewMarcentDistance
							.setText(String.format("%s, %s", category, tasksProcessor.getDistance(currentTmepOutletJson)));
				}
			}

		} catch (Exception ex) {

		}
	}

	private void processUserInfo(JSONObject userJson) {
		try {
			JSONObject userParsedJSon = userJson.getJSONObject("customer");
			LoginUserInfo
					.processMemberInfoJson(userParsedJSon, getActivity());

		} catch (Exception ex) {

		}
	}

	private void setCurrentOutLet() {
		try {
			// Linear search for the outlet whose id matches currentOutletID. If none matches,
			// currentOutlet keeps its previous value.
			for (int i = 0; i < outletsJsonAray.length(); i++) {
				if (outletsJsonAray.getJSONObject(i).getInt("id") == currentOutletID) {
					currentOutlet = i;
					return;
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		// The pick is only recorded in the adapter. It takes effect when the done button is
		// pressed.
		if (otherOutletsListAdap != null) {
			otherOutletsListAdap.setSelectedOutlet(position);
		}
	}

	// ///////////////////////////////////
	// /PIN CODE PURCHASING LISTNERS
	// /////////////////////////////////

	@Override
	public void onDoneBtnClicked(int offerItemDoneClicked, String mapGroupKey) {

		// First step of redeeming: the dialog reveals the field where the merchant pin is typed.
		if (offerDilog != null) {
			offerDilog.setDialogOfferEditTextVisible(View.VISIBLE);
		}
	}

	@Override
	public void onDoneSuccessBtnClicked(int offerItemDoneClicked,
			String mapGroupKey) {
		try {
			// Missing names become empty strings. The offer is looked up again by group key and
			// index for the congratulation dialog.
			String marchentName = "";
			if (marchentJsonObj.has("name")) {
				marchentName = marchentJsonObj.getString("name");
			}
			String outletName = "";
			if (outletsJsonAray.getJSONObject(currentOutlet).has("name")) {
				outletName = outletsJsonAray.getJSONObject(currentOutlet)
						.getString("name");
			}
			SavingCongratulationDialog savingCongratulationDialog = new SavingCongratulationDialog(
					getActivity(), getActivity(), outletName, offersSkusGroupsMap
							.get(mapGroupKey).get(offerItemDoneClicked),
					marchentName, deviceCurentLat, deviceCurrentLong, String
							.valueOf(currentMarchentID));
			savingCongratulationDialog.show();
		} catch (Exception ex) {

		}

	}

	@Override
	@SuppressLint("InlinedApi")
	public void onDoneTextChnaged(String inputedCode, int offerItemDoneClicked,
			String mapGroupKey) {
		try {
			// Builds the redeem POST form: one offer with quantity 1, the user, the outlet, the
			// typed pin, the currency, location when enabled, transaction data, language and
			// session token.
			ArrayList<NameValuePair> valuesList = new ArrayList<NameValuePair>();
			valuesList.add(new BasicNameValuePair("offer_id[]", offersSkusGroupsMap
					.get(mapGroupKey).get(offerItemDoneClicked).getString("id")));
			// The bracketed names send the offer and quantity as array parameters.
			valuesList.add(new BasicNameValuePair("quantity[]", "1"));
			valuesList.add(new BasicNameValuePair("user_id",
					LoginUserInfo.getUserID(getActivity())));
			if (outletsJsonAray != null && outletsJsonAray.length() > 0) {
				valuesList.add(new BasicNameValuePair("outlet_id",
						outletsJsonAray.getJSONObject(currentOutlet).getString(
								"id")));
			} else {
				valuesList.add(new BasicNameValuePair("outlet_id",
						String.valueOf(currentOutletID)));
			}
			valuesList.add(new BasicNameValuePair("merchant_pin", inputedCode));
			valuesList.add(new BasicNameValuePair("currency", LoginUserInfo
					.getCurrencyCode(getActivity())));
			// Coordinates are sent only when GPS or network location is enabled on the device.
			if (LocationAdaptorDetector
					.getLocationGPSNetworkEnabilty(getActivity())) {
				valuesList.add(new BasicNameValuePair("lat", deviceCurentLat));
				valuesList.add(new BasicNameValuePair("lng", deviceCurrentLong));
			}
			String outletId = "";
			if (outletsJsonAray != null && outletsJsonAray.length() > 0) {
				outletId = outletsJsonAray.getJSONObject(currentOutlet).getString(
						"id");
			} else {
				outletId = String.valueOf(currentOutletID);
			}
			valuesList.add(new BasicNameValuePair("outlet_id", outletId));
			// Without a stored transaction id, a new one is created from the merchant and outlet
			// ids and marked as a first attempt. Otherwise the same id is resent with is_reattempt
			// 1, until a success clears it.
			if (offerDilog.getTransectionID() == null) {
				valuesList.add(new BasicNameValuePair("is_reattempt", "0"));
				valuesList
						.add(new BasicNameValuePair(
								"transaction_id",
								offerDilog.setGetNewTransectionID(currentMarchentID, outletId)));
			} else {
				valuesList.add(new BasicNameValuePair("is_reattempt", "1"));
				valuesList.add(new BasicNameValuePair("transaction_id",
						offerDilog.getTransectionID()));
			}
			valuesList.add(new BasicNameValuePair("language",
					LoginUserInfo.getSystemLanguage(getActivity())));
			valuesList.add(new BasicNameValuePair("session_token",
					LoginUserInfo.getSessionToken(getActivity())));
			// The reply comes back through onThreadCompleted under REDEEM_OFFER_TREAD. The
			// executor choice follows the same rule as loadOutLetData.
			AsyncTask<Void, Void, String> loginThread = new PostGetRequestAsyncThread(
					FragmentOutletDetail.this, valuesList,
					WebservicesLinks.getRedeemOffer() + "?language="
							+ LoginUserInfo.getSystemLanguage(getActivity())
							+ "&wlcompany="+ "SAAB", REDEEM_OFFER_TREAD);
			int currentApiVersion = Build.VERSION.SDK_INT;
			if (currentApiVersion >= Build.VERSION_CODES.HONEYCOMB) {
				loginThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, null);
			} else {
				loginThread.execute((Void[]) null);
			}
			// The progress dialog blocks the screen until onThreadCompleted dismisses it.
			if (progressDialog != null) {
				progressDialog.show();
			}
		} catch (Exception ex) {

		}

	}

	@Override
	public void onPurchaseBtnClicked(int offerItemDoneClicked,
			String mapGroupKey) {

	}

	/**
	 * Stores the outlet rows under the user's current location. Errors are swallowed, so the
	 * favourite flag can exist without its outlet row.
	 */
	private void insertOutletIntoDb(JSONArray temJsonArray) {
		try {
			dataBaseHandlerObj.addOutletsItems(temJsonArray,
					LoginUserInfo.getUserLocation(getActivity()));
		} catch (Exception ex) {

		}
	}

	/**
	 * show dialod to call selected outlet
	 **/

	private void showCallDialog() {
		// A confirmation dialog shows the number first. The call starts only when the user
		// confirms.
		try {
			dialoCall = new Dialog(getActivity(), R.style.dialog_style_simple);
			dialoCall.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialoCall.setContentView(R.layout.layout_call_dialog);
			try {
				// The number comes from the selected outlet once the outlet list exists, otherwise
				// from the passed outlet JSON.
				if (outletsJsonAray != null && outletsJsonAray.length() > 0) {
					((TextView) dialoCall.findViewById(R.id.textview_call_no))
							.setText(outletsJsonAray.getJSONObject(currentOutlet)
									.getString("telephone"));
				} else {
					((TextView) dialoCall.findViewById(R.id.textview_call_no))
							.setText(currentOutletJson.getString("telephone"));
				}

			} catch (Exception ex) {

			}
			TextView txtNot = ((TextView) dialoCall
					.findViewById(R.id.textview_cancel));
			txtNot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialoCall.dismiss();
					} catch (Exception ex) {

					}

				}
			});
			TextView txtViewCall = (TextView) dialoCall
					.findViewById(R.id.textview_call);
			txtViewCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialoCall.dismiss();
					} catch (Exception ex) {

					}
					try {
						if (outletsJsonAray != null && outletsJsonAray.length() > 0) {
							// ACTION_CALL dials immediately instead of opening the dialer, so the
							// app needs the call-phone permission.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri
									.parse("tel:"
											+ outletsJsonAray.getJSONObject(currentOutlet)
													.getString("telephone")));
							startActivity(callIntent);
						} else {
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:"
									+ currentOutletJson.getString("telephone")));
							startActivity(callIntent);
						}

					} catch (ActivityNotFoundException ex) {
						// Shown when no activity can handle the call intent, for example on a
						// device without telephony.
						Toast.makeText(getActivity(), "Call not supported",
								Toast.LENGTH_SHORT)
								.show();
					} catch (Exception ex) {

					}

				}
			});

			dialoCall.show();
		} catch (Exception ex) {

		}
	}

	/**
	 * Builds "label day month year", with the month name taken from monthsNameArray. Example: a
	 * parsed date on day 5 in month index 2 gives the label, then 5, then the third month name,
	 * then the year. Any parse or key failure, or an unmatched case, returns an empty string.
	 */
	private String getValidityDate(JSONObject stringDate, int type) {
		try {
			// Redeemability "3" or "2" uses the expiration date with the valid-until label. "1"
			// uses it with the redeemed-until label. "0" variants use valid_from_date or fixed
			// texts.
			if (type == VALIDATY_TYPE_ALL) {
				if (stringDate.getString("redeemability").equals("3")
						|| stringDate.getString("redeemability").equals("2")) {

					Date formatedDat = validaityDateTimeFormator
							.parse(stringDate.getString("expiration_date"));
					expiryDate.setTime(formatedDat);
					// Locale.ENGLISH keeps the numbers in Western digits whatever the device
					// language.
					return String
							.format(Locale.ENGLISH,
									"%s %s %s %s",
									getResources().getString(
											R.string.valid_until), expiryDate
											.get(Calendar.DAY_OF_MONTH),
									monthsNameArray[expiryDate
											.get(Calendar.MONTH)], expiryDate
											.get(Calendar.YEAR));
				} else if (stringDate.getString("redeemability").equals("1")) {
					Date formatedDat = validaityDateTimeFormator
							.parse(stringDate.getString("expiration_date"));
					expiryDate.setTime(formatedDat);
					return String.format(Locale.ENGLISH, "%s %s %s %s",
							getResources()
									.getString(R.string.redeemed_until),
							expiryDate.get(Calendar.DAY_OF_MONTH),
							monthsNameArray[expiryDate.get(Calendar.MONTH)],
							expiryDate.get(Calendar.YEAR));
				} else if (stringDate.getString("redeemability").equals("0")
						&& stringDate.getString("type").equals("2")) {
					Date formatedDat = validaityDateTimeFormator
							.parse(stringDate.getString("valid_from_date"));
					expiryDate.setTime(formatedDat);
					return String
							.format(Locale.ENGLISH,
									"%s %s %s %s",
									getResources()
											.getString(R.string.valid_from),
									expiryDate
											.get(Calendar.DAY_OF_MONTH),
									monthsNameArray[expiryDate
											.get(Calendar.MONTH)], expiryDate
											.get(Calendar.YEAR));
				} else if (stringDate.getString("redeemability").equals("0")
						&& stringDate.getBoolean("is_purchased")) {
					Date formatedDat = validaityDateTimeFormator
							.parse(stringDate.getString("valid_from_date"));
					expiryDate.setTime(formatedDat);
					return String
							.format(Locale.ENGLISH,
									"%s %s %s %s",
									getResources().getString(
											R.string.pucahsed_valid_from),
									expiryDate
											.get(Calendar.DAY_OF_MONTH),
									monthsNameArray[expiryDate
											.get(Calendar.MONTH)], expiryDate
											.get(Calendar.YEAR));
				} else if (stringDate.getString("redeemability").equals("0")
						&& stringDate.getString("type").equals("4")) {
					// Redeemability "0" with type "4" shows the members-only text. Plain "0" shows
					// the included-in-mobile text.
					return getResources().getString(R.string.avil_members_only);
				} else if (stringDate.getString("redeemability").equals("0")) {
					return getResources().getString(R.string.included_in_mobile);
				} else if (stringDate.getString("redeemability").equals(
						"false")) {
					return getResources().getString(R.string.included_in_mobile);
				} else if (stringDate.getString("false").equals("false")) {
					return getResources().getString(R.string.no_valid_at_this_loca);
				}
			} else if (type == VALIDATY_TYPE_REDEEMED) {
				// Redeemed rows ignore the offer's dates and always show the fixed label.
				return getResources().getString(R.string.already_redeemd);
			} else if (type == VALIDATY_TYPE_REDEEM) {
				if (stringDate.getString("redeemability").equals("1")) {
					Date formatedDat = validaityDateTimeFormator
							.parse(stringDate.getString("expiration_date"));
					expiryDate.setTime(formatedDat);
					return String.format(Locale.ENGLISH, "%s %s %s %s",
							getResources()
									.getString(R.string.redeemed_until),
							expiryDate.get(Calendar.DAY_OF_MONTH),
							monthsNameArray[expiryDate.get(Calendar.MONTH)],
							expiryDate.get(Calendar.YEAR));
				}
			}
		} catch (Exception ex) {

		}
		return "";
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View childView,
								int groupPosition, int childPosition, long id) {
		// Returning false reports the child click as not handled.
		return false;
	}


	public void onUberTimesLoaded(List<ModelUberTimeApiResult.ModelUberTimeObject> results) {
		try {
			if (results != null && results.size() > 0) {
				// The estimate is in seconds and is cut to whole minutes with at least 1. Example:
				// 45 s gives 0 and is raised to 1; 150 s gives 2.
				long mints = (results.get(0).getEstimate() / 60);
				if (mints < 1) {
					mints = 1;
				}
				((TextView) llUber.findViewById(R.id.tv_uber_time)).setText(String.format(Locale.ENGLISH, getResources().getString(R.string.in_mints), mints));
			} else {
				// No estimate hides the separator in the ride panel and leaves the time label
				// unchanged.
				llUber.findViewById(R.id.view_sperator).setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {

		}
	}

	public void onUberPriceLoaded(List<ModelUberPriceApiResult.ModelUberPriceObject> listEntriesModels) {
		// Shows the first entry's estimate text as it comes. An empty list throws and is
		// swallowed, leaving the label unchanged.
		if (listEntriesModels != null) {
			try {
				((TextView) llUber.findViewById(R.id.tv_uber_price)).setText(listEntriesModels.get(0).getEstimate());
			} catch (Exception ex) {

			}
		}
	}
}
