/*
 * Shows a web page inside a dialog with a title, a back label and a loading spinner. The
 * constructor inflates the layout, binds the views and enables JavaScript and geolocation. Each
 * load call shows the spinner, requests the URL and installs a client whose onPageFinished hides
 * it again. Clicking the back label cancels the dialog. Exceptions in these steps are caught and
 * ignored.
 */
package com.zalmefen.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmefen.sabbentertainer.R;

public class WebviewDialog extends Dialog implements View.OnClickListener{

	
	private TextView tvBack;
	private WebView webView;
	private TextView txtTitle;
	private ProgressBar progressBarLoading;
	public WebviewDialog(Context context) {
		// The content view must be set before setScreenViews, because its findViewById calls
		// search this layout and would find nothing without it.
		super(context, R.style.dialog_style_animation);
		setContentView(R.layout.layout_webview_poup_activity);
		setCanceledOnTouchOutside(true);
		setScreenViews();
		 // Lets the window resize when the soft keyboard opens; any failure here, such as a null
		 // window, is swallowed so construction still completes.
		 try {
	        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} catch (Exception e) { }
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setScreenViews() {
		tvBack = (TextView) findViewById(R.id.tv_popup_ok);
		tvBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.textview_header_title);
		// onClick acts only on tvBack, so a click on the title does nothing.
		txtTitle.setOnClickListener(this);
		progressBarLoading = (ProgressBar) findViewById(R.id.progressbar_buy_loading);
		webView = (WebView) findViewById(R.id.webview_fragmnet);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
	}
	
	/**
	 * This overload takes a String and writes to the layout's header view rather than the dialog
	 * window's title.
	 */
	public void setTitle(String title){
		try{
			txtTitle.setText(title);
		}catch (Exception e) { }
	}

	public void loadPage(String fileName) {
		try{
			// The spinner stays visible until the client's onPageFinished hides it.
			if(progressBarLoading != null){
				progressBarLoading.setVisibility(View.VISIBLE);
			}
			webView.loadUrl(fileName);
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					if(progressBarLoading != null){
						progressBarLoading.setVisibility(View.GONE);
					}
				}
			});
		
		}catch (Exception e) { }
	}

	public void loadPageFromHttp(String fileName){
		try{
			if(!fileName.startsWith("http://") && !fileName.startsWith("https://")){
				fileName = "http://"+fileName;
			}
			if(progressBarLoading != null){
				progressBarLoading.setVisibility(View.VISIBLE);
			}
			webView.loadUrl(fileName);
			webView.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					if(progressBarLoading != null){
						progressBarLoading.setVisibility(View.GONE);
					}
				}
			});
		}catch (Exception e) { }
	}
	
	@Override
	public void onClick(View clickedView) {
		// Only the back label cancels the dialog; Dialog.cancel notifies any cancel listener and
		// then dismisses it.
		if(clickedView == tvBack){
			try{
				cancel();
			}catch (Exception e) { }
		}
		
	}

}
