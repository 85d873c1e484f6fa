/*
 * Fills list rows with merchant entries held as JSON objects. Each row shows a name, a logo loaded
 * through the shared ImageLoader, and a row of category icons. setOffersJsaonArray stores the list
 * and caches its size, which getCount reports, so it must be called before rows are drawn. getView
 * reuses a holder kept as the row view's tag and reads "name", "logo_small_url" and "category"
 * from the object at that position. addCAtogoryTypes splits the category string on commas into
 * icons, and any exception while filling a row is caught, returning the row as it stands.
 */
package com.zalmefen.buy;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zalmefen.sabbentertainer.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ListAdaptorBuyPartners extends BaseAdapter {
	
	//Activity parameters
	private Context activityContext;
	private LayoutInflater layoutInflator;
	/**
	 * Cached list size, set only by setOffersJsaonArray; 0 until a list is given.
	 */
	private int arraySize=0;
	
	private ArrayList<JSONObject> marchentsJsaonArray;
	/**
	 * Scratch reference shared across getView calls; it only holds meaning while one row is being
	 * filled.
	 */
	private JSONObject currentJSonObj;
	 private ImageLoader imageLoader;
	 private DisplayImageOptions options;
	
	public ListAdaptorBuyPartners(Context activityContextinput) {
		this.activityContext=activityContextinput;
		layoutInflator=(LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//ImageLoader parameters
		imageLoader=ImageLoader.getInstance();
		// Every logo load shows the small smile drawable on failure, caches in memory and on disc,
		// keeps the bitmap unscaled in RGB_565 and fades in over 100 ms.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.entertainer_smile_small)
		.delayBeforeLoading(00).cacheOnDisc(true).cacheInMemory(true).
		imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true).displayer(new FadeInBitmapDisplayer(100))
		.build();
	}
	@Override
	public int getCount() {
		int toReturn=0;
		// Reports 0 while no list has been set.
		if(this.marchentsJsaonArray!=null){
			toReturn=arraySize;
		}
		return toReturn;
	}

	@Override
	public Object getItem(int position) {
		// NA
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertedView, ViewGroup viewGroup) {
		/*----------------Drawing The Item---------------------------*/	
		OffersViewHolder offersViewHolder;
		// A reused row is cleared first, so a merchant lacking a key does not show the previous
		// merchant's name, logo or icons.
		if(convertedView!=null && convertedView.getId()==R.layout.layout_marcent_item){
			offersViewHolder =(OffersViewHolder) convertedView.getTag();
			//Clean All Prameters
			offersViewHolder.outletName.setText("");
			offersViewHolder.imageviewOutlet.setImageDrawable(null);
			// addCAtogoryTypes only adds views, so without this icons would pile up each time the
			// row is reused.
			offersViewHolder.layoutTypeContaner.removeAllViews();
			
						
		}else{
			convertedView=layoutInflator.inflate(R.layout.layout_marcent_item, null);
			offersViewHolder=new OffersViewHolder();
			offersViewHolder.outletName=(TextView) convertedView.findViewById(R.id.textview_marcehntname);
					
			offersViewHolder.imageviewOutlet=(ImageView) convertedView.findViewById(R.id.imageview_marchet);
			offersViewHolder.layoutTypeContaner=(LinearLayout) convertedView.findViewById(R.id.layout_container_types);
						
			// The holder is stored as the tag so the reuse branch can reach the child views
			// without findViewById.
			convertedView.setTag(offersViewHolder);
		}
		
				
		//Setting item data
		try{
			currentJSonObj=null;
			// If the list shrank after setOffersJsaonArray without another call, this throws and
			// the catch below leaves the row as prepared.
			currentJSonObj=marchentsJsaonArray.get(position);
			if(currentJSonObj.has("name"))
			   offersViewHolder.outletName.setText(currentJSonObj.getString("name"));
			else
				offersViewHolder.outletName.setText("");
						
			// Without this key no load starts and the image view stays empty.
			if(currentJSonObj.has("logo_small_url"))
				imageLoader.displayImage(currentJSonObj.getString("logo_small_url"), offersViewHolder.imageviewOutlet, options);
			
			if(currentJSonObj.has("category"))
				addCAtogoryTypes(currentJSonObj.getString("category"), offersViewHolder.layoutTypeContaner);
				
			
				
								
		}catch(Exception e){
			
		}
		
		return convertedView;
	}
	/**
	 * getCount uses the size cached here, not the live list, so this must be called again whenever
	 * the list's size changes.
	 */
	public void setOffersJsaonArray(ArrayList<JSONObject> offersJsaonArrayInput){
		this.marchentsJsaonArray=offersJsaonArrayInput;
		if(marchentsJsaonArray!=null)
			arraySize=marchentsJsaonArray.size();
		else
			arraySize=0;
	}
	
	
	//Sub Class For View RQireemtn
		public class OffersViewHolder{
			public TextView outletName;
			public ImageView imageviewOutlet;
			public LinearLayout layoutTypeContaner;
			
		}
		
		private void addCAtogoryTypes(String catogry,LinearLayout layoutTypeContaner){
			
			try{
				// For example "Travel, Kids" splits into "Travel" and " Kids"; the trim below
				// turns the second into "Kids" so it matches.
				String []categoreisArray=catogry.split(",");
				
				for(int j=0;j<categoreisArray.length;j++){
					
					String type=categoreisArray[j].trim();
					
					ImageView imagViewBodyIocn=new ImageView(activityContext);
					// Matching is exact and case sensitive; "Pleasure & Leisure", "Leisure" and
					// "Pleasure" share one icon, as do both spellings of restaurants, and a type
					// matching none still adds an ImageView with no image.
					if(type.equals("Body"))
						imagViewBodyIocn.setImageResource(R.drawable.body_icon);
					else if(type.equals("Sports"))
						imagViewBodyIocn.setImageResource(R.drawable.sport_icon);
					else if(type.equals("Pleasure & Leisure"))
						imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
					else if(type.equals("Leisure"))
						imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
					else if(type.equals("Pleasure"))
						imagViewBodyIocn.setImageResource(R.drawable.leaisure_icon);
					else if(type.equals("Travel"))
						imagViewBodyIocn.setImageResource(R.drawable.traverl_icon);
					else if(type.equals("Restaurants & Bars"))
						imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
					else if(type.equals("Restaurants and Bars"))
						imagViewBodyIocn.setImageResource(R.drawable.resturent_icon);
					else if(type.equals("Kids"))
						imagViewBodyIocn.setImageResource(R.drawable.kids_icon);
			
					
					imagViewBodyIocn.setPadding(1, 1, 1, 1);
					
					imagViewBodyIocn.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// Inserting at index 0 puts each new icon first, so icons appear in reverse
					// order: "Travel, Kids" shows the kids icon before the travel icon.
					layoutTypeContaner.addView(imagViewBodyIocn,0);
				}		
				
			}catch(Exception e){
				
			}
				
		}

}
