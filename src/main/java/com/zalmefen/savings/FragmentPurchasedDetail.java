/*
 * Shows one purchase record in detail: merchant, reference number, outlet, purchase date,
 * validity, offer name, estimated saving, details and merchant logo. The record arrives through
 * the JSONObject constructor, which also copies it into the fragment arguments. onCreateView binds
 * the views. onActivityCreated then builds the date parser, the shared Calendar and the month
 * names before setScreenValues fills the views from the record. The back button asks the
 * registered InterfaceAddFragmentRequest to remove the fragment, and the terms text opens the
 * rules of use in a web view dialog.
 */
package com.zalmefen.savings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zalmefen.common.EntertainerConstants;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.InterfaceAddFragmentRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FragmentPurchasedDetail extends Fragment implements View.OnClickListener
{
	private InterfaceAddFragmentRequest fragmentAddListner;
	/**
	 * The attached activity, set in onAttach.
	 */
	Context				context		= null;
	private View		view		= null;
	/**
	 * Null after the fragment is recreated through the empty constructor, until setScreenValues
	 * rebuilds it from the arguments.
	 */
	private JSONObject	currentRedeemOfferJson;

	private ImageButton		imgBtnBack;
	private TextView		txtViewMarchentName, txtViewReferenceNo, txtViewOutletName, txtViewRedeemDate, txtViewRedeemPrice, txtViewTermsCond;
	private TextView	 	txtViewRedeemValidity, txtViewOfferName, txtViewOfferDetail;
	private ImageView	 	imgViewMerchentLogo;

	/**
	 * Indexed by Calendar.MONTH, which counts from 0, so January reads entry 0.
	 */
	private String[]			monthsNameArray;
	/**
	 * Both date helpers reuse this Calendar; each call overwrites its time, so no value carries
	 * over between calls.
	 */
	private Calendar			expiryDate;
	/**
	 * The pattern ends with a general time zone, so the input needs a zone right after the seconds
	 * or parsing fails.
	 */
	private SimpleDateFormat	validaityDateTimeFormator;

	public FragmentPurchasedDetail()
	{}

	public FragmentPurchasedDetail(JSONObject currentOfferJsonInfo)
	{
		this.currentRedeemOfferJson = currentOfferJsonInfo;
		// kept in the arguments too: Android recreates the fragment through the empty constructor
		Bundle args = new Bundle();
		// A null argument throws NullPointerException here.
		args.putString("offer_json", currentOfferJsonInfo.toString());
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.layout_dialog_redemption_detail, container, false);
		setScreenViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// All three must exist before setScreenValues runs, because both date helpers use them.
		validaityDateTimeFormator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH);
		expiryDate = Calendar.getInstance();
		monthsNameArray = getResources().getStringArray(R.array.months_name_array);
		// The views are already bound, because onCreateView runs before onActivityCreated.
		setScreenValues();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if(!hidden)
		{
			try
			{
				FlurryAgent.logEvent("ScreenRedemptionHistoryItem");
			} catch (Exception e)
			{}
		}
		super.onHiddenChanged(hidden);
		
	}

	private void setScreenViews(View view)
	{
		imgBtnBack = (ImageButton) view.findViewById(R.id.imagebtn_header_back);
		imgBtnBack.setOnClickListener(this);
		txtViewMarchentName = (TextView) view.findViewById(R.id.textview_merchnet_name);
		txtViewReferenceNo = (TextView) view.findViewById(R.id.textview_referecne_no);
		txtViewOutletName = (TextView) view.findViewById(R.id.textview_outlet_name);
		txtViewRedeemDate = (TextView) view.findViewById(R.id.textview_redeemed_date);
		txtViewRedeemPrice = (TextView) view.findViewById(R.id.textview_redeemed_price);
		txtViewTermsCond = (TextView) view.findViewById(R.id.textview_ofers_rules_condi_link);
		txtViewTermsCond.setOnClickListener(this);
		txtViewOfferName = (TextView) view.findViewById(R.id.textview_offername);
		txtViewOfferDetail = (TextView) view.findViewById(R.id.textview_detail);
		txtViewRedeemValidity = (TextView) view.findViewById(R.id.textview_redeem_validaity);
		imgViewMerchentLogo = (ImageView) view.findViewById(R.id.imageview_marchent_icon);
	}

	private void setScreenValues()
	{
		// Any exception, such as a value of the wrong type, stops all later fields from being set,
		// so those views keep their layout text.
		try
		{
			// Falls back to the arguments when the fragment was recreated; if there are no
			// arguments, the exception is caught and no view is filled.
			if (currentRedeemOfferJson == null) currentRedeemOfferJson = new JSONObject(getArguments().getString("offer_json"));
			// Each view is set only when its key is present; a missing key leaves the layout's
			// text in place.
			if (currentRedeemOfferJson.has("merchant_ref_nr")) txtViewReferenceNo.setText(currentRedeemOfferJson.getString("merchant_ref_nr"));
			if (currentRedeemOfferJson.has("offer") && currentRedeemOfferJson.getJSONObject("offer").has("merchant_name")) txtViewMarchentName.setText(currentRedeemOfferJson
					.getJSONObject("offer").getString("merchant_name"));

			if (currentRedeemOfferJson.has("outlet") && currentRedeemOfferJson.getJSONObject("outlet").has("name")) txtViewOutletName.setText(currentRedeemOfferJson
					.getJSONObject("outlet").getString("name"));

			if (currentRedeemOfferJson.has("offer") && currentRedeemOfferJson.getJSONObject("offer").has("expiration_date")) txtViewRedeemValidity
					.setText(getValidityDate(currentRedeemOfferJson.getJSONObject("offer").getString("expiration_date")));
			if (currentRedeemOfferJson.has("date")) txtViewRedeemDate.setText(getRedeemedDate(currentRedeemOfferJson.getString("date")));
			if (currentRedeemOfferJson.has("offer") && currentRedeemOfferJson.getJSONObject("offer").has("name")) txtViewOfferName
					.setText(currentRedeemOfferJson.getJSONObject("offer").getString("name"));
			if (currentRedeemOfferJson.has("offer") && currentRedeemOfferJson.getJSONObject("offer").has("savings_estimate")) txtViewRedeemPrice
					.setText(LoginUserInfo.getCurrencyName(getActivity()) + " " + currentRedeemOfferJson.getJSONObject("offer").getString("savings_estimate"));
			if (currentRedeemOfferJson.has("offer") && currentRedeemOfferJson.getJSONObject("offer").has("details")) txtViewOfferDetail
					.setText(currentRedeemOfferJson.getJSONObject("offer").getString("details"));
			// The logo url is read from outlet.merchant, not from offer.
			if (currentRedeemOfferJson.has("outlet") && currentRedeemOfferJson.getJSONObject("outlet").has("merchant") && currentRedeemOfferJson.getJSONObject("outlet")
					.getJSONObject("merchant").has("logo_small_url")) setImage(currentRedeemOfferJson.getJSONObject("outlet").getJSONObject("merchant").getString("logo_small_url"));

		} catch (Exception e)
		{}
	}

	private void setImage(String imageUrl)
	{
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Shows the launcher icon for an empty url or a failed load, caches to disk and keeps the
		// original size. It decodes as RGB_565, which uses half the memory per pixel of ARGB_8888,
		// honours the EXIF rotation and fades the image in over 300 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
		imageLoader.displayImage(imageUrl, imgViewMerchentLogo, options);

	}

	public void setFraqmentAddRequestListener(InterfaceAddFragmentRequest fraqmentAddListenr)
	{
		// A null argument is ignored, so the listener cannot be cleared here.
		if (fraqmentAddListenr!=null) this.fragmentAddListner = fraqmentAddListenr;
	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == imgBtnBack)
		{
			if (fragmentAddListner != null)
			{
				try
				{
					fragmentAddListner.onRemoveFragment(this, "redeemption_detail", EntertainerConstants.TAB_TYPE_SAVING);
				} catch (Exception e)
				{}
			}
		}else if (clickedView == txtViewTermsCond)
		{
			try
			{
				WebviewDialog webViewDialog = new WebviewDialog(getActivity());
				webViewDialog.setCanceledOnTouchOutside(true);
				webViewDialog.setTitle(getResources().getString(R.string.rules_of_use));
				// The page url adds the user's language to the rules link.
				webViewDialog.loadPage(WebservicesLinks.getRulesLinks() + "?language=" + LoginUserInfo.getUserLanguage(getActivity()) + "&wlcompany=" + "SAAB");
				webViewDialog.show();
			} catch (Exception e)
			{}
		}
	}

	/**
	 * Returns an empty string if the text does not match the pattern or cannot be formatted.
	 */
	private String getValidityDate(String dateTime)
	{
		String s = "";
		try
		{
			Date formatedDat = validaityDateTimeFormator.parse(dateTime);
			expiryDate.setTime(formatedDat);
			// The day is not zero padded. Example: day 5 in Calendar month 4 gives "VALID UNTIL 5
			// " followed by monthsNameArray[4] and the year.
			s = "VALID UNTIL " + expiryDate.get(Calendar.DATE) + " " + monthsNameArray[expiryDate.get(Calendar.MONTH)] + " " + expiryDate.get(Calendar.YEAR);
		} catch (Exception e)
		{}
		return s;
	}

	/**
	 * Parses like getValidityDate, then adds the hour and minute in 24-hour form.
	 */
	private String getRedeemedDate(String dateTime)
	{
		String s = "";
		try
		{
			Date formatedDat = validaityDateTimeFormator.parse(dateTime);
			expiryDate.setTime(formatedDat);
			// Minutes are not padded, so hour 14 and minute 5 print as 14:5.
			s = expiryDate.get(Calendar.DATE) + " " + monthsNameArray[expiryDate.get(Calendar.MONTH)] + " " + expiryDate.get(Calendar.YEAR) + ", " + expiryDate.get(Calendar.HOUR_OF_DAY)
					+ ":" + expiryDate.get(Calendar.MINUTE);
		} catch (Exception e)
		{}
		return s;
	}
}
