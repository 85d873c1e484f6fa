/*
 * Shows one redemption record, passed in as a JSON object, in a modal dialog: merchant, outlet,
 * reference number, offer name and details, estimated savings, validity and redemption time, plus
 * a merchant logo. The constructor inflates the layout, builds the number and date formatters,
 * binds the views and then fills them, in that order, since filling needs both bound views and
 * ready formatters. Both date helpers parse with the same formatter and write into one shared
 * Calendar, reading it back at once. Clicks either close the dialog or open a web dialog with the
 * rules of use.
 */
package com.zalmefen.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.common.WebviewDialog;
import com.zalmefen.sabbentertainer.R;
import com.zalmefen.startup.InterfaceAddFragmentRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RedeemptionDetailDialog extends Dialog implements View.OnClickListener{

	Context						context;
	private TextView 			tvClose,txtViewMarchentName,
								txtViewReferenceNo,
								txtViewOutletName,
								txtViewRedeemDate,
								txtViewRedeemPrice,
								txtViewTermsCond,
								txtViewOfferName,
								txtViewOfferDetail,
								txtViewRedeemValidity;
	private ImageView			imgViewMerchentLogo;
	/**
	 * Indexed by the zero-based Calendar.MONTH, so it needs twelve entries; index 0 gives the
	 * first month name.
	 */
	private String[]											monthsNameArray;
	/**
	 * Scratch calendar in the device's default time zone, so parsed times are shown as local time.
	 */
	private Calendar 											expiryDate;
	/**
	 * Parses server timestamps whose zone is a numeric offset such as +0200; text that does not
	 * match makes a date helper return an empty string.
	 */
	private SimpleDateFormat									validaityDateTimeFormator;
	/**
	 * Pads to two digits: 5 becomes "05" and 23 stays "23".
	 */
	private DecimalFormat										numberFormaor;
	private JSONObject currentRedeemOfferJson;
	/**
	 * Groups thousands with English commas and keeps no decimals: 12500 becomes "12,500" and 12.6
	 * becomes "13".
	 */
	private DecimalFormat	   numberformatter;
	
	public RedeemptionDetailDialog(Context context,JSONObject currentOfferJsonInfo) {
		super(context, R.style.dialog_style_animation);
		// The layout must be set before setScreenViews looks up views, or every lookup finds
		// nothing.
		setContentView(R.layout.layout_dialog_redemption_detail);

		this.context = context;
		this.currentRedeemOfferJson	= currentOfferJsonInfo;
		DecimalFormatSymbols localFormator = new DecimalFormatSymbols(
				Locale.ENGLISH);
		numberformatter = new DecimalFormat("###,###,###,###",
				localFormator);
		validaityDateTimeFormator = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		expiryDate = Calendar.getInstance();
		monthsNameArray = context.getResources().getStringArray(R.array.months_name_array);
		DecimalFormatSymbols localeFormator = new DecimalFormatSymbols(Locale.ENGLISH);
		numberFormaor = new DecimalFormat("00",localeFormator);
		// Event logging is wrapped so a failure there cannot stop the dialog from being built.
		try{
			FlurryAgent.logEvent("ScreenRedemptionHistoryItem");
		}catch (Exception e) {
        }
		setScreenViews();
		setScreenValues();
	}
	
	private void setScreenViews() {
		tvClose = (TextView) findViewById(R.id.tv_popup_ok);
		tvClose.setOnClickListener(this);
		
		txtViewMarchentName			=	(TextView)findViewById(R.id.textview_merchnet_name);
		txtViewReferenceNo			= 	(TextView)findViewById(R.id.textview_referecne_no);
		txtViewOutletName			=	(TextView)findViewById(R.id.textview_outlet_name);
		txtViewRedeemDate			= 	(TextView)findViewById(R.id.textview_redeemed_date);
		txtViewRedeemPrice			= 	(TextView)findViewById(R.id.textview_redeemed_price);
		
		txtViewTermsCond = (TextView)findViewById(R.id.textview_ofers_rules_condi_link);
		txtViewTermsCond.setOnClickListener(this);
		
		txtViewOfferName			= 	(TextView)findViewById(R.id.textview_offername);
		txtViewOfferDetail			= 	(TextView)findViewById(R.id.textview_detail);
		txtViewRedeemValidity			= 	(TextView)findViewById(R.id.textview_redeem_validaity);
		
		imgViewMerchentLogo			= 	(ImageView)findViewById(R.id.imageview_marchent_icon);
		
	}
	
	/**
	 * Each field is set only when its key, and any parent object, exists; otherwise the layout's
	 * default text stays. One outer try covers all fields, so if "offer" is present but not an
	 * object, getJSONObject throws and every field after that point is left unset.
	 */
	private void setScreenValues() {
		try {
			if (currentRedeemOfferJson.has("merchant_ref_nr"))
				txtViewReferenceNo.setText(currentRedeemOfferJson.getString("merchant_ref_nr"));
			if(currentRedeemOfferJson.has("offer")&& currentRedeemOfferJson.getJSONObject("offer").has("merchant_name"))
				txtViewMarchentName.setText(currentRedeemOfferJson.getJSONObject("offer").getString("merchant_name"));
			if(currentRedeemOfferJson.has("outlet")&& currentRedeemOfferJson.getJSONObject("outlet").has("name"))
				txtViewOutletName.setText(currentRedeemOfferJson.getJSONObject("outlet").getString("name"));
			if(currentRedeemOfferJson.has("offer")&& currentRedeemOfferJson.getJSONObject("offer").has("expiration_date"))
				txtViewRedeemValidity.setText(getValidityDate(currentRedeemOfferJson.getJSONObject("offer").getString("expiration_date")));
			if(currentRedeemOfferJson.has("date"))
				txtViewRedeemDate.setText(getRedeemedDate(currentRedeemOfferJson.getString("date")));
			if(currentRedeemOfferJson.has("offer")&& currentRedeemOfferJson.getJSONObject("offer").has("name"))
				txtViewOfferName.setText(currentRedeemOfferJson.getJSONObject("offer").getString("name"));
			if(currentRedeemOfferJson.has("offer")&& currentRedeemOfferJson.getJSONObject("offer").has("savings_estimate")){
				// Float.valueOf throws on text such as "up to 50", and the catch below then shows
				// the raw value after the currency name.
				try{
					txtViewRedeemPrice.setText(LoginUserInfo
							.getCurrencyName(context)
							+ " "
							+ numberformatter.format(Float
									.valueOf(currentRedeemOfferJson
											.getJSONObject("offer")
											.getString("savings_estimate"))));
				}catch (Exception e) {
					// not a number: show the raw value
					txtViewRedeemPrice.setText(LoginUserInfo
							.getCurrencyName(context)
							+ " "
							+ currentRedeemOfferJson.getJSONObject("offer")
									.getString("savings_estimate"));
				}
			}
			if(currentRedeemOfferJson.has("offer")&& currentRedeemOfferJson.getJSONObject("offer").has("details"))
				txtViewOfferDetail.setText(currentRedeemOfferJson.getJSONObject("offer").getString("details"));
			// The logo URL sits two levels down, under outlet then merchant, so each level is
			// checked before it is read.
			if (currentRedeemOfferJson.has("outlet")
					&& currentRedeemOfferJson.getJSONObject("outlet").has(
							"merchant")
					&& currentRedeemOfferJson.getJSONObject("outlet")
							.getJSONObject("merchant")
							.has("logo_small_url")) {
				setImage(currentRedeemOfferJson.getJSONObject("outlet")
						.getJSONObject("merchant")
						.getString("logo_small_url"));
			}
		} catch (Exception e) {
		}
			
	}
	
	private void setImage(String imageUrl){
		ImageLoader imageLoader = ImageLoader.getInstance(); 
				 
		// An empty URL or a failed load shows the launcher icon. The view is cleared first so an
		// old image is not left showing, and files are cached on disk. No scaling is applied, and
		// RGB_565 uses two bytes per pixel, half of ARGB_8888. The image fades in over 300 ms.
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		imageLoader.displayImage(imageUrl, imgViewMerchentLogo, options);
	}
	
	public void setFraqmentAddRequestListener(InterfaceAddFragmentRequest fraqmentAddListenr) {
	}
	
	@Override
	public void onClick(View clickedView) {
		// Views are told apart by reference, because only these two have this dialog as their
		// click listener.
		if (clickedView == tvClose) {
			cancel();
		} else if (clickedView == txtViewTermsCond) {
			try {
				WebviewDialog webViewDialog = new WebviewDialog(context);
				webViewDialog.setCanceledOnTouchOutside(true);
				webViewDialog.setTitle(context.getResources().getString(R.string.rules_of_use));
				// Adds the user's language as a query parameter so the rules page loads in that
				// language.
				webViewDialog.loadPage(WebservicesLinks.getRulesLinks()+ "?language=" + LoginUserInfo.getUserLanguage(getContext())+"&wlcompany="+"SAAB");
				webViewDialog.show();
			} catch (Exception  e) {
			}
		}
	}
	
	/**
	 * Builds the valid_until text, then the day without padding, the month name and the year, such
	 * as "<valid_until> 7 <month> <year>". Any parse or lookup failure returns "".
	 */
	private String getValidityDate(String dateTime) {
		String s = "";
		try {
			Date expDate = validaityDateTimeFormator.parse(dateTime);
			expiryDate.setTime(expDate);
			s = context.getResources().getString(R.string.valid_until)
					+ " " + expiryDate.get(Calendar.DAY_OF_MONTH) + " "
					+ monthsNameArray[expiryDate.get(Calendar.MONTH)] + " "
					+ expiryDate.get(Calendar.YEAR);
		} catch (Exception e) {
		}
		return s;
	}
	
	/**
	 * Gives a padded day plus a 24-hour time. Day 7 at 9:05 becomes "07 <month> <year>, 09:05". A
	 * failure returns "".
	 */
	private String getRedeemedDate(String dateTime){
		String s = "";
		try {
			Date expDate = validaityDateTimeFormator.parse(dateTime);
			expiryDate.setTime(expDate);
			s = numberFormaor.format(expiryDate.get(Calendar.DAY_OF_MONTH)) + " "
					+ monthsNameArray[expiryDate.get(Calendar.MONTH)] + " "
					+ expiryDate.get(Calendar.YEAR)+", "
					+numberFormaor.format(expiryDate.get(Calendar.HOUR_OF_DAY))+":"
					+numberFormaor.format(expiryDate.get(Calendar.MINUTE));
		} catch (Exception e) {
		}
		return s;
	}
}
