/*
 * Dialog that lists price entries through an adapter and reports the tapped entry to a listener
 * together with the outlet latitude, longitude and name given at construction, then closes itself.
 * The constructor stores everything, inflates the layout and wires the views; the Cancel button
 * only cancels.
 */
package com.zalmefen.outlets;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zalmefen.adaptor.ListAdaptorUberProducts;
import com.zalmefen.models.ModelUberPriceApiResult;
import com.zalmefen.sabbentertainer.R;

import java.util.List;

public class DialogUberProducts extends Dialog implements View.OnClickListener ,AdapterView.OnItemClickListener{

	private Activity context;
	private Button btnCancel;
	private ListView lvSharedOffers;
	private ListAdaptorUberProducts listviewAaptor;
	private List<ModelUberPriceApiResult.ModelUberPriceObject> listEntriesUberProductsModels;
	private UberProductSelectListener uberProductListner;
	/**
	 * Outlet coordinates and name are not shown in the dialog; they are only forwarded to the
	 * listener on selection.
	 */
	private Double outletLat;
	private Double outletLng;
	private String destinationName;


	public DialogUberProducts(Activity context,List<ModelUberPriceApiResult.ModelUberPriceObject> listUberProducts,Double outletsLat, Double outletsLng, String outletName, UberProductSelectListener listnerProductListner) {
		super(context, R.style.dialog_style_animation);
		this.context = context;
		this.uberProductListner=listnerProductListner;
		this.outletLat=outletsLat;
		this.outletLng=outletsLng;
		this.destinationName=outletName;
		// The list must be stored before setScreenViews, which hands it to the adapter; the same
		// list is indexed again on item click.
		this.listEntriesUberProductsModels=listUberProducts;
		setContentView(R.layout.dialog_uber_products_display);
		setScreenViews();
	}


	private void setScreenViews() {
		btnCancel=(Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);

		lvSharedOffers = (ListView) findViewById(R.id.lv_ubers_products);
		listviewAaptor = new ListAdaptorUberProducts(context);
		listviewAaptor.setProductsArray(listEntriesUberProductsModels);
		lvSharedOffers.setAdapter(listviewAaptor);
		lvSharedOffers.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {

		if(clickedView==btnCancel){
			cancel();
		}

	}



	public void showCommonDialog() {
		show();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int seletedPosition,long arg3) {
		if (uberProductListner!=null) {
			// seletedPosition indexes the list passed to the adapter, so tapping the third row
			// (position 2) forwards element 2; a null listener just skips this and the dialog
			// still closes.
			uberProductListner.onUberProductSelected(listEntriesUberProductsModels.get(seletedPosition),outletLat,outletLng,destinationName);
		}
		cancel();
	}
	
	public interface UberProductSelectListener{
		public void onUberProductSelected(ModelUberPriceApiResult.ModelUberPriceObject uberProductry,Double outletLat, Double outletLng, String outletName);
	}

}
