/*
 * Builds offer rows from a list of JSON objects: each row shows merchant name, offer name, a
 * formatted distance, a cuisine line, a strip of category icons, a status indicator and an
 * asynchronously loaded merchant logo. setOffersJsaonArray supplies the list, and getView fills a
 * row through the holder cached in its tag, calling getDistance, addTypes and downloadImageRes for
 * the derived parts. A recycled row is first blanked so nothing from its previous offer shows
 * through. A JSON error inside getView stops filling at that point and is swallowed, leaving the
 * remaining views unfilled.
 */
package com.zalmefen.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchNameOffersListViewAdaptor extends BaseAdapter {

    /**
     * Needed to create the category icon views in addTypes.
     */
    private Context activityContext;
    /**
     * Held by reference and null until setOffersJsaonArray is called; while null, getCount reports
     * zero rows.
     */
    private ArrayList<JSONObject> offersJsaonArray;
    private LayoutInflater layoutInflator;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public SearchNameOffersListViewAdaptor(Context context) {
        this.activityContext = context;
        layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();
        // Logos are cached in memory and on disk and shown unscaled in RGB_565 with a 100 ms
        // fade-in; a failed load shows the smile drawable instead.
        options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.entertainer_smile_small)
                .delayBeforeLoading(0).cacheOnDisc(true).cacheInMemory(true).imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(100)).build();
    }

    @Override
    public int getCount() {
        return offersJsaonArray != null ? offersJsaonArray.size() : 0;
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
        OffersViewHolder offersViewHolder = null;
        // Reuse happens only when the given row's id matches the layout resource id; otherwise a
        // new row is inflated with the parent for layout parameters but not attached to it.
        if (convertedView != null && convertedView.getId() == R.layout.layout_offer_item) {
            offersViewHolder = (OffersViewHolder)convertedView.getTag();
            offersViewHolder.outletName.setText("");
            offersViewHolder.outletAddress.setText("");
            offersViewHolder.outletDistance.setText("");
            offersViewHolder.txtViewCusineType.setText("");

            // Without clearing, addTypes would add icons next to those left from the row's
            // previous offer.
            offersViewHolder.layoutTypeContaner.removeAllViews();

            // Indicator cleared so an offer with neither favourite nor inactive status shows none.
            offersViewHolder.imageviewOutlet.setImageDrawable(null);
            offersViewHolder.progressBarLoadinImage.setVisibility(View.GONE);
            offersViewHolder.imageviewOutletIndicator.setImageDrawable(null);

        } else {
            convertedView = layoutInflator.inflate(R.layout.layout_offer_item,viewGroup, false);
            offersViewHolder = new OffersViewHolder();
            offersViewHolder.outletName = (TextView) convertedView.findViewById(R.id.textview_offername);
            offersViewHolder.outletAddress = (TextView) convertedView.findViewById(R.id.textview_offer_location);

            offersViewHolder.outletDistance = (TextView) convertedView.findViewById(R.id.textview_distance);
            offersViewHolder.txtViewCusineType = (TextView) convertedView.findViewById(R.id.textview_cousine_type);

            offersViewHolder.imageviewOutlet = (ImageView) convertedView.findViewById(R.id.imageview_offer);
            offersViewHolder.imageviewOutletIndicator = (ImageView) convertedView.findViewById(R.id.imageview_row_indicator);
            offersViewHolder.layoutTypeContaner = (LinearLayout) convertedView.findViewById(R.id.layout_container_types);
            offersViewHolder.progressBarLoadinImage = (ProgressBar) convertedView.findViewById(R.id.progressBar_loading_out_let_image);

            convertedView.setTag(offersViewHolder);
        }
        try {
            if(offersJsaonArray.get(position).has("merchant_name")){
                offersViewHolder.outletName.setText(offersJsaonArray.get(position).getString("merchant_name"));
            }else{
                offersViewHolder.outletName.setText("");
            }
            if(offersJsaonArray.get(position).has("name")){
                offersViewHolder.outletAddress.setText(offersJsaonArray.get(position).getString("name"));
            }else{
                offersViewHolder.outletAddress.setText("");
            }
            // getDistance never throws, so the distance is set even when later keys are missing.
            offersViewHolder.outletDistance.setText(getDistance(offersJsaonArray.get(position)));
            // A missing "merchant" object throws here, skipping category icons, indicator and logo
            // for this row.
            if (offersJsaonArray.get(position).getJSONObject("merchant").has("cuisine"))
                offersViewHolder.txtViewCusineType.setText(offersJsaonArray.get(position).getJSONObject("merchant").getString("cuisine"));
            // For Travel merchants addTypes may overwrite the cuisine text just set with the
            // "digital_section" value.
            addTypes(offersJsaonArray.get(position), offersViewHolder.layoutTypeContaner, offersViewHolder.txtViewCusineType);

            if (offersJsaonArray.get(position).has("is_favourite") && offersJsaonArray.get(position).getBoolean("is_favourite"))
                offersViewHolder.imageviewOutletIndicator.setImageResource(R.drawable.favourite_indicator);

            // Runs after the favourite check, so a redeemability of "0" replaces the favourite
            // icon: yellow when the offer was purchased, plain inactive otherwise. A missing
            // "top_offer_redeemability" throws and skips the logo download below.
            if (offersJsaonArray.get(position).getString("top_offer_redeemability").equals("0")
                    && offersJsaonArray.get(position).has("is_purchased")
                    && offersJsaonArray.get(position).getBoolean("is_purchased"))
                offersViewHolder.imageviewOutletIndicator.setImageResource(R.drawable.inactive_indicator_yellow);
            else if (offersJsaonArray.get(position).getString("top_offer_redeemability").equals("0"))
                offersViewHolder.imageviewOutletIndicator.setImageResource(R.drawable.inactive_indicator);

            // The small logo is preferred; the full logo is used only when no small one is given,
            // and with neither the image stays empty.
            if (offersJsaonArray.get(position).getJSONObject("merchant").has("logo_small_url")) {
                offersViewHolder.progressBarLoadinImage.setVisibility(View.VISIBLE);
                downloadImageRes(offersViewHolder.imageviewOutlet, offersViewHolder.progressBarLoadinImage, offersJsaonArray.get(position).getJSONObject("merchant").getString("logo_small_url"));
            } else if (offersJsaonArray.get(position).getJSONObject("merchant").has("logo_url")) {
                offersViewHolder.progressBarLoadinImage.setVisibility(View.VISIBLE);
                downloadImageRes(offersViewHolder.imageviewOutlet, offersViewHolder.progressBarLoadinImage, offersJsaonArray.get(position).getJSONObject("merchant").getString("logo_url"));
            }
        } catch (Exception e) {

        }
        return convertedView;
    }

    private void downloadImageRes(ImageView imageViewToDisplacy, final ProgressBar brodcastLoadingPrgBar, String imageUrl) {
        // A null or empty URL starts no load, and the image stays cleared.
        if (imageUrl != null && !imageUrl.equalsIgnoreCase("")) {
            imageLoader.displayImage(imageUrl, imageViewToDisplacy, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The bar is hidden again on both failure and success, so it shows only while
                    // a load is running; starting a load also clears any previous image.
                    brodcastLoadingPrgBar.setVisibility(View.VISIBLE);
                    ((ImageView) view).setVisibility(View.VISIBLE);
                    ((ImageView) view).setImageResource(0);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    brodcastLoadingPrgBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    brodcastLoadingPrgBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Stores the caller's list itself rather than a copy; later changes to it appear when rows are
     * next drawn.
     */
    public void setOffersJsaonArray(ArrayList<JSONObject> offersJsaonArrayInput) {
        offersJsaonArray = offersJsaonArrayInput;
    }

    @SuppressWarnings("deprecation")
    private void addTypes(JSONObject offerJSon, LinearLayout layoutTypeContaner, TextView txtViewCusineType) {
        try {
            // A comma-separated string such as "Body, Kids" yields two trimmed names, each giving
            // one icon.
            String categorey = offerJSon.getJSONObject("merchant").getString("category");
            String[] categoreisArray = categorey.split(",");
            for (int j = 0; j < categoreisArray.length; j++) {
                String type = categoreisArray[j].trim();
                ImageView imagViewBodyIocn = new ImageView(activityContext);
                // A name matching none of the cases still adds an ImageView, just without an
                // image.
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
                else if (type.equals("Travel")) {
                    imagViewBodyIocn.setImageResource(R.drawable.traverl_icon);
                    if (offerJSon.getJSONObject("merchant").has("digital_section"))
                        txtViewCusineType.setText(offerJSon.getJSONObject("merchant").getString("digital_section"));
                } else if (type.equals("Restaurants & Bars"))
                    imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
                else if (type.equals("Restaurants and Bars"))
                    imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
                else if (type.equals("Kids"))
                    imagViewBodyIocn.setImageResource(R.drawable.kids_icon);
                else if (type.equals("Services"))
                    imagViewBodyIocn.setImageResource(R.drawable.services_icon);

                imagViewBodyIocn.setPadding(1, 1, 1, 1);
                imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Inserting at index 0 reverses the order: "Body, Kids" shows the Kids icon before
                // the Body icon.
                layoutTypeContaner.addView(imagViewBodyIocn, 0);
            }
        } catch (Exception e) {

        }
        // Kept in a separate try so that a missing "category" still lets the member icon be added.
        try {
            if (offerJSon.getString("top_offer_redeemability").equals("3")) {
                ImageView imagViewBodyIocn = new ImageView(activityContext);
                imagViewBodyIocn.setImageResource(R.drawable.member_offer_icon);
                imagViewBodyIocn.setPadding(1, 1, 1, 1);
                imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Both branches add at the end, since with no children the end is index 0; the
                // member icon therefore always follows the category icons.
                if (layoutTypeContaner.getChildCount() > 0)
                    layoutTypeContaner.addView(imagViewBodyIocn, layoutTypeContaner.getChildCount());
                else
                    layoutTypeContaner.addView(imagViewBodyIocn, 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Formats "distance" as metres up to 1000 and as whole kilometres above that.
     */
    private String getDistance(JSONObject offerJSon) {
        String s = "";
        try {
            // Examples: 350 gives "350 m", 1000 gives "1000 m", 2500 gives "2 km" by integer
            // division, and 0 gives an empty string; a missing or non-numeric value also leaves
            // "".
            if (offerJSon.getLong("distance") <= 1000) {
                if (offerJSon.getLong("distance") != 0)
                    s = offerJSon.getLong("distance") + " m";
                else
                    s = "";
            } else
                s = (offerJSon.getLong("distance") / 1000) + " km";
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Caches the row's child views found at inflation so recycled rows skip the lookups.
     */
    public class OffersViewHolder {
        public TextView outletName;
        public TextView outletAddress;
        public TextView outletDistance;
        public ImageView imageviewOutlet;
        public ImageView imageviewOutletIndicator;
        public TextView txtViewCusineType;
        /**
         * Emptied and refilled with category icons each time the row is bound.
         */
        public LinearLayout layoutTypeContaner;
        public ProgressBar progressBarLoadinImage;
    }
}
