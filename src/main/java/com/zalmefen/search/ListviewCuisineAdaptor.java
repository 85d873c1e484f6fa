/*
 * Supplies list rows that each show the "name" string of one JSON object from an internal list.
 * setAdaptorData replaces that list's contents, getCount reports its size, and getView inflates or
 * reuses a single-title row whose text view is cached in a holder stored as the row's tag.
 */
package com.zalmefen.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ListviewCuisineAdaptor extends BaseAdapter {

    /**
     * Created at declaration and afterwards only cleared and refilled, so the adapter keeps its
     * own list of the supplied references.
     */
    private ArrayList<JSONObject> cusineJsonArrayList = new ArrayList<JSONObject>();
    private LayoutInflater layoutInflator;

    public ListviewCuisineAdaptor(Context context) {
        layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("static-access")
    @Override
    public int getCount() {
        return cusineJsonArrayList != null ? cusineJsonArrayList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertedView, ViewGroup viewGroup) {
        CuisineViewHolder cuisineViewHolder = null;
        // A passed-in row is reused only when its id equals the layout resource id; any other
        // view, or none, gets a freshly inflated row with a new holder.
        if (convertedView != null && convertedView.getId() == R.layout.layout_sinlge_title_arrow_item) {
            cuisineViewHolder = (CuisineViewHolder)convertedView.getTag();
            cuisineViewHolder.cusienName.setText("");
        } else {
            convertedView = layoutInflator.inflate(R.layout.layout_sinlge_title_arrow_item,null);
            cuisineViewHolder = new CuisineViewHolder();
            cuisineViewHolder.cusienName = (TextView) convertedView.findViewById(R.id.tv_name);
            convertedView.setTag(cuisineViewHolder);
        }
        // A missing "name" key or an out-of-range position throws here and is swallowed, so the
        // text stays as set above.
        try {
            cuisineViewHolder.cusienName.setText(cusineJsonArrayList.get(position).getString("name"));
        } catch (Exception ex) {
        }

        return convertedView;
    }

    /**
     * Copies the caller's elements into the owned list, so later changes to the caller's list
     * don't reach the adapter; null input leaves it empty.
     */
    public void setAdaptorData(ArrayList<JSONObject> jsaonArrayInput) {
        if (cusineJsonArrayList != null)
            cusineJsonArrayList.clear();
        if (jsaonArrayInput != null)
            cusineJsonArrayList.addAll(jsaonArrayInput);
    }

    /**
     * Holds the title view found once at inflation so reused rows skip the lookup.
     */
    public class CuisineViewHolder {
        public TextView cusienName;
    }
}
