/*
 * Dialog that lists time entries through an adapter and, when one is tapped, passes it with the
 * outlet name to a listener and closes. Unlike DialogUberProducts it carries no coordinates, but
 * it reuses the same layout and view ids.
 */
package com.zalmefen.outlets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zalmefen.adaptor.ListAdaptorUberTimeProducts;
import com.zalmefen.models.ModelUberTimeApiResult;
import com.zalmefen.sabbentertainer.R;

import java.util.List;

public class DialogUberTimesProducts extends Dialog implements View.OnClickListener ,AdapterView.OnItemClickListener{

	private Context context;
	private Button btnCancel;
	private ListView lvSharedOffers;
	private ListAdaptorUberTimeProducts listviewAaptor;
	private List<ModelUberTimeApiResult.ModelUberTimeObject> listEntriesUberTimesModels;
	private UberTimeProductSelectListener uberProductListner;
	private String destinationName;


	public DialogUberTimesProducts(Context context,List<ModelUberTimeApiResult.ModelUberTimeObject> listUberProducts, String outletName, UberTimeProductSelectListener listnerProductListner) {
		super(context, R.style.dialog_style_animation);
		this.context = context;
		this.uberProductListner=listnerProductListner;
		this.destinationName=outletName;
		// Fields are set before setScreenViews because it reads the list to fill the adapter.
		this.listEntriesUberTimesModels=listUberProducts;
		setContentView(R.layout.dialog_uber_products_display);
		setScreenViews();
	}


	private void setScreenViews() {
		btnCancel=(Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);

		lvSharedOffers = (ListView) findViewById(R.id.lv_ubers_products);
		listviewAaptor = new ListAdaptorUberTimeProducts(context);
		listviewAaptor.setProductsArray(listEntriesUberTimesModels);
		lvSharedOffers.setAdapter(listviewAaptor);
		lvSharedOffers.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View clickedView) {

		// cancel(), unlike dismiss(), also fires any OnCancelListener attached to the dialog.
		if(clickedView==btnCancel){
			cancel();
		}

	}



	/**
	 * Thin wrapper around show(); the dialog is fully built in the constructor, so it can be shown
	 * right away.
	 */
	public void showCommonDialog() {
		show();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int seletedPosition,long arg3) {
		if (uberProductListner!=null) {
			// The position maps straight into the stored list, so the row order must match it;
			// without a listener the tap just closes the dialog.
			uberProductListner.onUberProductSelected(listEntriesUberTimesModels.get(seletedPosition),destinationName);
		}
		cancel();
	}
	
	public interface UberTimeProductSelectListener{
		public void onUberProductSelected(ModelUberTimeApiResult.ModelUberTimeObject uberProductry,String outletName);
	}

}
