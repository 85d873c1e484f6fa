/*
 * Binds a list of product JSON objects to ListView rows, each showing a name, details, a price in
 * the logged-in user's currency, category icons and a remotely loaded image, followed by one blank
 * spacer row. The caller hands the list in through setBuyProductsJsonArray, which also records the
 * size that getCount reports. getView fills either the spacer or a product row, reusing a row's
 * child views through a holder kept in its tag. Images go through the shared ImageLoader instance
 * with options built once in the constructor, and setPauseOnScorling ties that loader to the
 * list's scrolling.
 */
package com.zalmefen.buy;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyProductsListAdaptor extends BaseAdapter {
	private Context activityContext;
	private ArrayList<JSONObject> buyProductsArray;
	private LayoutInflater layoutInflator;
	private float scaleOfScreen;
	private int pixelsHeightOfLast;
	/**
	 * Size taken when the list is handed in; getCount relies on it, so changes made to the list
	 * afterwards need another call to setBuyProductsJsonArray.
	 */
	private int arraySize = 0;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	public BuyProductsListAdaptor(Context activityContextinput) {
		this.activityContext = activityContextinput;
		layoutInflator = (LayoutInflater) activityContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Density factor used by addTypes to turn dp sizes into pixels.
		scaleOfScreen = activityContext.getResources().getDisplayMetrics().density;
		// Pixel height given to the spacer row at the end of the list.
		pixelsHeightOfLast = activityContext.getResources()
				.getDimensionPixelOffset(R.dimen.size_device_60);

		// ImageLoader parameters
		imageLoader = ImageLoader.getInstance();
		// Failed loads show the small fallback drawable, bitmaps are cached on disk and in memory,
		// RGB_565 uses 2 bytes per pixel instead of 4, and images fade in over 400 ms.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.entertainer_smile_small)
				.delayBeforeLoading(00).cacheOnDisc(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(400)).build();
	}

	@Override
	public int getCount() {
		// Stays 0 until a non-null list is set, so getView is not asked for rows before then; with
		// 3 products this returns 4, and position 3 is the spacer.
		int toReturn = 0;
		if (buyProductsArray != null) {
			// One extra row for the bottom spacer
			toReturn = arraySize + 1;
		}
		return toReturn;

	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertedView, ViewGroup viewGroup) {
		// The spacer's position equals the list size, one past the last product; a new plain View
		// is built for it each time rather than recycled.
		if (position == buyProductsArray.size()) {
			try {
				View tempSpaceView = new View(activityContext);
				tempSpaceView.setMinimumHeight(pixelsHeightOfLast);
				convertedView = tempSpaceView;
			} catch (Exception e) {

			}

		} else {
			BuyProductViewHolder buyItemViewHolder;
			if (convertedView != null
					&& convertedView.getId() == R.layout.layout_buy_list_item) {
				// A recycled row keeps its holder in its tag, and every field is cleared before
				// refilling so nothing from the product it showed before survives a missing key;
				// the category container must be emptied because addTypes only adds to it.
				buyItemViewHolder = (BuyProductViewHolder) convertedView
						.getTag();
				// Clean All Prameters
				buyItemViewHolder.buyItemName.setText("");
				buyItemViewHolder.buyItemDiscrp.setText("");
				buyItemViewHolder.buyItemPrice.setText("");
				buyItemViewHolder.iamgeviewBG.setImageResource(0);
				buyItemViewHolder.progressBarLoadinImage.setVisibility(View.GONE);
				buyItemViewHolder.linearLayoutCatogryContaner.removeAllViews();

			} else {
				// A new row is inflated and its child views are looked up once, then stored in the
				// tag so later reuse skips the lookups.
				convertedView = layoutInflator.inflate(R.layout.layout_buy_list_item, null);
				buyItemViewHolder = new BuyProductViewHolder();
				buyItemViewHolder.buyItemName = (TextView) convertedView.findViewById(R.id.textview_but_item_name);
				buyItemViewHolder.buyItemDiscrp = (TextView) convertedView.findViewById(R.id.textview_but_item_discrption);
				buyItemViewHolder.buyItemPrice = (TextView) convertedView.findViewById(R.id.textview_but_item_price);
				buyItemViewHolder.iamgeviewBG = (ImageView) convertedView.findViewById(R.id.imageview_buy_item);
				buyItemViewHolder.progressBarLoadinImage = (ProgressBar) convertedView.findViewById(R.id.progressbar_loading);
				buyItemViewHolder.linearLayoutCatogryContaner = (LinearLayout) convertedView.findViewById(R.id.layout_catogary_container);
				convertedView.setTag(buyItemViewHolder);
			}

			// Setting item data
			try {
				// Set text name
				if (buyProductsArray.get(position).has("name"))
					buyItemViewHolder.buyItemName.setText(buyProductsArray.get(position).getString("name"));
				else
					buyItemViewHolder.buyItemName.setText("");

				// Set details
				if (buyProductsArray.get(position).has("details"))
					buyItemViewHolder.buyItemDiscrp.setText(buyProductsArray.get(position).getString("details"));
				else
					buyItemViewHolder.buyItemDiscrp.setText("");

				// Set text price
				if (buyProductsArray.get(position).has("prices")
						&& buyProductsArray.get(position).getJSONObject("prices").has(LoginUserInfo
							.getCurrencyCode(activityContext))) {
					// The text is the currency name, a space, then the entry under the user's
					// currency code in "prices"; a product without an entry for that code shows no
					// price.
					buyItemViewHolder.buyItemPrice.setText(LoginUserInfo.getCurrencyName(activityContext)
							+ " " + buyProductsArray.get(position).getJSONObject("prices")
							.getString(LoginUserInfo.getCurrencyCode(activityContext)));
				} else {
					buyItemViewHolder.buyItemPrice.setText("");
				}
				
				// One catch covers every step of this block, so a JSON error in any step skips the
				// steps after it, such as the image load.
				if (buyProductsArray.get(position).has("categories"))
					addTypes(buyProductsArray.get(position).getJSONArray(
							"categories"),
							buyItemViewHolder.linearLayoutCatogryContaner);

				// The progress bar is shown here and hidden by the loader's listener when the load
				// completes or fails.
				if (buyProductsArray.get(position).has("image")) {
					buyItemViewHolder.progressBarLoadinImage
							.setVisibility(View.VISIBLE);
					downloadImageRes(buyItemViewHolder.iamgeviewBG,
							buyItemViewHolder.progressBarLoadinImage,
							buyProductsArray.get(position).getString("image"));
				}

			} catch (Exception e) {

			}

		}
		return convertedView;
	}

	public void setBuyProductsJsonArray(
			ArrayList<JSONObject> buyProductsJsonArrayInput) {
		// The list itself is kept, not a copy; a null list makes getCount return 0.
		buyProductsArray = buyProductsJsonArrayInput;
		if (buyProductsArray != null)
			arraySize = buyProductsArray.size();
		else
			arraySize = 0;
	}

	private void addTypes(JSONArray catogeries, LinearLayout layoutTypeContaner) {

		try {
			// Each category gives one icon; a name not matched below still adds an ImageView with
			// no image, taking the same space.
			for (int j = 0; j < catogeries.length(); j++) {
				String type = catogeries.getString(j).trim();
				ImageView imagViewBodyIocn = new ImageView(activityContext);

				if (type.equals("Body"))
					imagViewBodyIocn.setImageResource(R.drawable.body_icon);
				else if (type.equals("Sports"))
					imagViewBodyIocn.setImageResource(R.drawable.sport_icon);
				else if (type.equals("Pleasure & Leisure"))
					imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				else if (type.equals("Leisure"))
					imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				else if (type.equals("Pleasure"))
					imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
				else if (type.equals("Travel"))
					imagViewBodyIocn.setImageResource(R.drawable.traverl_icon);
				else if (type.equals("Restaurants & Bars"))
					imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
				else if (type.equals("Restaurants and Bars"))
					imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
				else if (type.equals("Kids"))
					imagViewBodyIocn.setImageResource(R.drawable.kids_icon);
				else if (type.equals("Services"))
					imagViewBodyIocn.setImageResource(R.drawable.services_icon);

				// Icons are 20 by 16 dp; at density 2.0 this is (int)(40.5) = 40 by (int)(32.5) =
				// 32 pixels.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						(int) (20 * this.scaleOfScreen + 0.5f),
						(int) (16 * this.scaleOfScreen + 0.5f));
				imagViewBodyIocn.setLayoutParams(params);
				imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Inserting at index 0 places the icons in the reverse of the array's order.
				layoutTypeContaner.addView(imagViewBodyIocn, 0);
			}
		} catch (Exception e) {

		}

	}

	public class BuyProductViewHolder {
		public TextView buyItemName;
		public TextView buyItemDiscrp;
		public TextView buyItemPrice;
		public ImageView iamgeviewBG;
		public ProgressBar progressBarLoadinImage;
		public LinearLayout linearLayoutCatogryContaner;
	}

	private void downloadImageRes(final ImageView imageViewToDisplacy,
			final ProgressBar brodcastLoadingPrgBar, String imageUrl) {
		// A null or empty URL starts no load.
		if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
			imageLoader.displayImage(imageUrl, imageViewToDisplacy, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The previous bitmap is cleared so it is not seen while the new image
							// loads.
							brodcastLoadingPrgBar.setVisibility(View.VISIBLE);
							((ImageView) view).setVisibility(View.VISIBLE);
							((ImageView) view).setImageResource(0);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							brodcastLoadingPrgBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, final Bitmap loadedImage) {
							brodcastLoadingPrgBar.setVisibility(View.GONE);
						}
					});
		}

	}

	public void setPauseOnScorling(final ListView listView,
			final AbsListView.OnScrollListener activityScrolListener) {
		// Pause loading only while the list is flinging
		PauseOnScrollListener listener;
		// The library's flags here are pause-on-scroll off and pause-on-fling on; passing the
		// activity's listener lets the wrapper forward scroll events to it.
		if (activityScrolListener != null)
			listener = new PauseOnScrollListener(imageLoader, false, true,
					activityScrolListener);
		else
			listener = new PauseOnScrollListener(imageLoader, false, true);
		
		// A ListView holds a single scroll listener, so this replaces any set earlier; the
		// activity's own listener keeps working only through the wrapper.
		listView.setOnScrollListener(listener);
	}

}
